/*
 * Lists the back-office sections in declaration order, each with a label, an icon name and a
 * descriptive blurb. The four public rubrics carry a path on the published site; the last two set
 * system to true and keep the null default path.
 */
package org.dortador.project.ui.admin

/**
 * Les sections du back-office.
 */
enum class SiteRubric(
    val label: String,
    /** Nom de l'icône de la rubrique. */
    val icon: String,
    val blurb: String,
    /** Adresse de la rubrique sur le site publié, ou null si elle n'en a pas. */
    val sitePath: String? = null,
    val system: Boolean = false
) {
    /**
     * Its path is the French root of the site, matching the blurb's description of the site's
     * first page.
     */
    Home(
        "Accueil", "home",
        "La première page du site : une en français, une en anglais. Son texte, ses chiffres et sa présentation de l'appli.",
        sitePath = "/fr/"
    ),
    Portfolio(
        "Portfolio", "portfolio",
        "Les projets montrés sur le site. Une ligne par projet, une colonne par langue : l'état se lit d'un coup d'œil.",
        sitePath = "/fr/portfolio/"
    ),
    Blog(
        "Blog", "notes",
        "Écris en privé, publie quand c'est prêt. Chaque article vit en français et en anglais, publiés séparément.",
        sitePath = "/fr/blog/"
    ),
    About(
        "À propos", "users",
        "Qui tu es, comment te joindre. Une page par langue, et tes portraits dans Médias.",
        sitePath = "/fr/a-propos/"
    ),
    /**
     * Other and Media omit sitePath, so it stays null; free pages each have their own address
     * instead of one section path.
     */
    Other(
        "Autres pages", "cards",
        "Les pages libres, avec leur propre adresse, hors des rubriques."
    ),
    Media(
        "Médias", "image",
        "Les portraits de la page À propos, et les images envoyées au serveur avec tes contenus."
    ),

    /*
     * Les rubriques d'administration, sans adresse publique.
     */
    Accounts("Comptes", "users", "Les comptes du serveur, leurs appareils et leur stockage.", system = true),
    Settings("Réglages", "settings", "Les adresses de téléchargement, les exemples, et les visites du site.", system = true);

}
