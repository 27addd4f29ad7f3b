/*
 * UI tests of the login screen: a plain login reaching the home tabs, a wrong password showing the
 * server's error text, and remembered credentials that log in only after a successful biometric
 * prompt and vanish once forgotten.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBiometricPrompt

class LoginTest : AppTest() {
    @Test
    fun wardenLogsInToHomeWithoutTheColleaguesPatrol() {
        show("Login")
        // No credentials are stored yet, so the biometric option must be absent.
        assertFalse(exists("Biometrisch anmelden", substring = true))
        login()
        HomeTab.entries.forEach { show(it.label) }
        show("Kontrollfahrt starten")
        assertEquals("Max Muster", vm.state.value.user?.displayName)
    }

    @Test
    fun wrongPasswordShowsTheServersTextAndStays() {
        login(password = "falsch")
        show("HTTP 401", substring = true)
        assertTrue(exists("Benutzername oder Passwort ist falsch.", substring = true))
        click("OK")
        waitUntil { !exists("HTTP 401", substring = true) }
        show("Login")
    }

    @Test
    fun rememberedCredentialsLogInAfterBiometricConfirmationOnly() {
        login(remember = true)
        tab("Mehr")
        click("Abmelden")
        click("Biometrisch anmelden als mmuster")
        // A failed prompt must leave nobody logged in and nothing loading.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Zu viele Versuche")
        show("Login")
        assertTrue(vm.state.value.user == null && !vm.state.value.loading)

        click("Biometrisch anmelden als mmuster")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        show("Kontrollfahrt starten")

        tab("Mehr")
        click("Gespeicherte Zugangsdaten vergessen")
        click("Abmelden")
        show("Login")
        assertFalse(exists("Biometrisch anmelden", substring = true))
    }
}
