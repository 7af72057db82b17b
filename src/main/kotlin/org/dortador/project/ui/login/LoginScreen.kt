/*
 * Drives the sign-in and sign-up screen from a single LoginModel. LoginScreen builds that model
 * and hands it to a phone or wide layout, depending on the window class that WithWindowClass
 * reports. Both layouts read the same model state (signup flag, error message, busy and biometric
 * flags) and share LoginForm, so the fields and submit button behave the same everywhere. Only
 * headings, spacing and the biometric circle differ. User input goes back to the model through
 * remembered method references, and the model decides through canSubmit when the main button is
 * enabled.
 */
package org.dortador.project.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.auth.BiometricAuthenticator
import org.dortador.project.db.repo.AccountRepository
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddLogo
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass

/**
 * Écran de connexion / inscription.
 *
 * Layout responsive : sur [WindowClass.Compact] (téléphone), layout vertical ;
 * sinon, pitch de marque à gauche et formulaire de 460dp à droite.
 * [onSuccess] est transmis au modèle de l'écran.
 */
@Composable
fun LoginScreen(
    accounts: AccountRepository,
    onSuccess: () -> Unit,
    biometric: BiometricAuthenticator? = null,
    modifier: Modifier = Modifier,
) {
    // Built outside the window-class switch, so both layouts receive this same model instance. A
    // change of window class swaps the layout drawn, not the state it reads.
    val model = rememberLoginModel(accounts, biometric, onSuccess)

    WithWindowClass(modifier) { wc ->
        when (wc) {
            // Only Compact gets the phone layout; every other window class falls into the expanded
            // branch.
            WindowClass.Compact -> LoginCompactLayout(model)
            else -> LoginExpandedLayout(model)
        }
    }
}

/**
 * Grand écran : pitch de marque à gauche, séparateur d'1dp, puis formulaire
 * de 460dp sur fond `surface` à droite, centré verticalement et défilable.
 */
@Composable
private fun LoginExpandedLayout(model: LoginModel) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(TeddTokens.bg),
    ) {
        // weight(1f) gives the pitch all width left after the 1dp divider and the 460dp form. For
        // example, a 1200dp window leaves 1200 − 1 − 460 = 739dp for the pitch.
        LeftPitch(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(TeddSpace.S16),
        )
        Box(
            Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(TeddTokens.line),
        )
        // verticalScroll comes before padding, so the padding scrolls with the content. spacedBy
        // with CenterVertically centres the group when it fits and lets it scroll when it is
        // taller than the window.
        Column(
            modifier = Modifier
                .width(460.dp)
                .fillMaxHeight()
                .background(TeddTokens.surface)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = TeddSpace.S12, vertical = TeddSpace.S16),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S5, Alignment.CenterVertically),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(TeddSpace.S1),
            ) {
                Text(
                    text = if (model.isSignup) "Crée ton compte" else "Content de te revoir",
                    color = TeddTokens.ink,
                    style = TeddType.title1,
                )
                Text(
                    text = if (model.isSignup) {
                        "Un e-mail et un mot de passe. Ton compte relie tes appareils : ce que tu écris ici se retrouve sur ton téléphone et ton ordinateur."
                    } else {
                        "Connecte-toi avec ton e-mail et ton mot de passe."
                    },
                    color = TeddTokens.inkMuted,
                    style = TeddType.body,
                )
            }

            // The banner sits above the form and appears only while model.errorMessage is
            // non-null; clearing the message in the model removes it.
            model.errorMessage?.let { ErrorBanner(it) }

            LoginForm(model, fieldSpacing = TeddSpace.S4)
        }
    }
}

/**
 * Téléphone : layout vertical — logo / titre / cercle biométrique ou
 * formulaire.
 */
@Composable
private fun LoginCompactLayout(model: LoginModel) {
    // Scrolling is on the outer Box, so the whole stack, logo included, moves together when the
    // screen is shorter than the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TeddTokens.bg)
            .verticalScroll(rememberScrollState()),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp, vertical = 60.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            TeddLogo(56.dp)
            // spacedBy(20.dp) also surrounds this spacer, so the gap from the logo to the title is
            // 20 + 2 + 20 = 42dp.
            Spacer(Modifier.height(2.dp))

            PhoneGradientText(
                text = if (model.isSignup) "Crée ton compte" else "Bon retour",
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.8).sp,
            )

            // isSignup is tested first, so the sensor prompt only ever shows in sign-in mode, even
            // if showBiometric is true during sign-up.
            Text(
                text = when {
                    model.isSignup -> "Un e-mail et un mot de passe. Ton compte relie tes appareils."
                    model.showBiometric -> "Touche le capteur pour déverrouiller."
                    else -> "Connecte-toi avec ton e-mail."
                },
                color = TeddTokens.inkMuted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 320.dp),
            )
            // Same spacer trick as above: the description and the next item end up 20 + 8 + 20 =
            // 48dp apart.
            Spacer(Modifier.height(8.dp))

            model.errorMessage?.let {
                PhoneErrorBanner(
                    message = it,
                    modifier = Modifier.widthIn(max = 380.dp),
                )
            }

            // In biometric mode the circle replaces the form entirely. The link below, which calls
            // model.usePassword, is the way back to typed credentials.
            if (model.showBiometric) {
                PhoneBiometricCircle(
                    state = model.scanState,
                    onTrigger = remember(model) { model::triggerBiometric },
                )
                Spacer(Modifier.height(8.dp))
                LinkText(
                    text = "Utiliser le mot de passe",
                    onClick = remember(model) { model::usePassword },
                )
            } else {
                // The 14dp spacedBy here has a single child; the visible field spacing comes from
                // the fieldSpacing passed to LoginForm.
                Column(
                    modifier = Modifier
                        .widthIn(max = 380.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    LoginForm(model, fieldSpacing = 14.dp)
                }
            }
        }
    }
}

/**
 * Formulaire partagé téléphone/ordinateur : champs e-mail + mot de passe
 * (+ confirmation et indication de non-correspondance en mode inscription),
 * bouton principal et, en mode mot de passe avec biométrie disponible, le
 * bouton "Revenir à l'empreinte".
 */
@Composable
private fun LoginForm(model: LoginModel, fieldSpacing: Dp) {
    // The password and confirmation fields share one transformation, so the single show/hide
    // toggle on the password field reveals or masks both.
    val pwdTransform = if (model.showPwd) {
        VisualTransformation.None
    } else {
        org.dortador.project.ui.teddPasswordTransformation()
    }

    Column(verticalArrangement = Arrangement.spacedBy(fieldSpacing)) {
        TeddField(
            label = "E-mail",
            value = model.email,
            onValueChange = remember(model) { model::editEmail },
            placeholder = "toi@exemple.com",
        )
        // The trailing toggle flips model.showPwd directly rather than through a model method, and
        // pwdTransform follows on the next recomposition.
        TeddField(
            label = "Mot de passe",
            value = model.password,
            onValueChange = remember(model) { model::editPassword },
            visualTransformation = pwdTransform,
            trailing = {
                ShowHideButton(show = model.showPwd, onToggle = { model.showPwd = !model.showPwd })
            },
        )
        if (model.isSignup) {
            TeddField(
                label = "Confirme ton mot de passe",
                value = model.passwordConfirm,
                onValueChange = remember(model) { model::editPasswordConfirm },
                visualTransformation = pwdTransform,
            )
            // The mismatch hint waits until the confirmation has text, so an untouched
            // confirmation field shows no error.
            if (model.passwordConfirm.isNotEmpty() && !model.passwordsMatch) {
                Text(
                    text = "Les mots de passe ne correspondent pas.",
                    color = TeddTokens.danger,
                    style = TeddType.caption,
                )
            }
        }

        // busy is tested before the mode alone, so a request in progress shows "Création…" or
        // "Connexion…" instead of the idle label.
        val submitLabel = when {
            model.busy && model.isSignup -> "Création…"
            model.busy -> "Connexion…"
            model.isSignup -> "Créer mon compte"
            else -> "Se connecter"
        }
        // Whether the button is clickable is decided entirely by model.canSubmit; this screen adds
        // no rule of its own.
        TeddButton(
            text = submitLabel,
            onClick = remember(model) { model::submit },
            modifier = Modifier.fillMaxWidth(),
            kind = TeddButtonKind.Primary,
            size = TeddButtonSize.Lg,
            enabled = model.canSubmit,
        )

        // Repli biométrie seulement si le matériel le permet (pas d'impasse).
        if (!model.isSignup && model.biometricAvailable && model.mode == LoginMode.Password) {
            // Shown only in sign-in mode while the model is in LoginMode.Password. It is the
            // counterpart of the compact layout's "Utiliser le mot de passe" link and calls
            // model.useBiometric.
            TeddButton(
                text = "Revenir à l'empreinte",
                onClick = remember(model) { model::useBiometric },
                modifier = Modifier.fillMaxWidth(),
                kind = TeddButtonKind.Ghost,
                icon = "repeat",
            )
        }
    }
}

@Composable
private fun LinkText(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A dedicated interaction source with indication = null keeps the text clickable but draws no
    // ripple when it is pressed.
    val interaction = remember { MutableInteractionSource() }
    Text(
        text = text,
        modifier = modifier.clickable(
            interactionSource = interaction,
            indication = null,
            onClick = onClick,
        ),
        color = TeddTokens.limeStrong,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}
