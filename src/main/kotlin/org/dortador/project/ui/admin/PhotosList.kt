package org.dortador.project.ui.admin

// Photo slots of the site: slot number, then title and hint shown in the photos card.
private val PHOTOS: List<Pair<Int, Pair<String, String>>> = listOf(
    1 to ("Qui est-elle ?" to "Paysage. En tête de page et partout où la marque apparaît."),
    2 to ("Photo de la page d'accueil" to "Portrait. Au-dessus du mot Bonjour, à droite."),
    3 to ("Photo du guide" to "Portrait. Seulement si tu regarderas le bouton guide."),
    4 to ("Photo de la page contact" to "Portrait. En haut de la page de contact."),
    5 to ("Photo des tarifs" to "Portrait. En haut de la page des tarifs."),
    6 to ("Photo de logo" to "Carré. Les icônes téléchargeables, le favicon et le logo animé."),
    7 to ("Photo hors ligne" to "Carré. Affichée si le réseau manque sur ton téléphone."),
)
