/*
 * Base for the app's UI tests: each test launches MainActivity under Robolectric with the test
 * server in place, then drives the screens by their visible German texts. The helpers build on
 * each other. show waits for a text and scrolls the scrollable node to it if needed. click, type,
 * login and startPatrol all go through show, and pickPhotos answers a photo picker that a click
 * has opened. waitUntil idles the main looper on each poll, so posted main-thread work runs while
 * a test waits.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import de.ralvirel.schoenebeck.fischereiaufsicht.stubs.StandIns
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream

/** MainActivity under Robolectric against the server stand-in, with the steps a warden takes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    val server get() = standIns.server
    val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    fun exists(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 10 seconds. Idling the main looper before each check lets callbacks posted
     * to the main thread run between polls.
     */
    fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** The node with this text, scrolled into view first where the screen scrolls. */
    fun show(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Done as soon as the text exists. Otherwise it tries to scroll the one scrollable node to
        // the text, and a failed scroll (no such node, several, or no match yet) just means
        // another poll.
        waitUntil {
            exists(text, substring) || runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
        }
        // Several nodes may carry the text; the first is used.
        return rule.onAllNodesWithText(text, substring)[0]
    }

    fun click(text: String) { show(text).performClick() }
    fun type(label: String, value: String) { show(label).performTextInput(value) }
    fun tab(label: String) {
        // Requiring the Tab role picks the tab even when other nodes show the same label; onNode
        // fails when more than one node matches.
        rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    }

    fun login(username: String = "mmuster", password: String = "Aufsicht2026", remember: Boolean = false) {
        type("Benutzername", username)
        type("Passwort", password)
        if (remember) click("Zugangsdaten merken")
        click("Login")
        // Waits for either the home screen or a text containing "HTTP", so a failed login returns
        // instead of timing out; callers check which of the two appeared.
        waitUntil { exists("Kontrollfahrt") || exists("HTTP", substring = true) }
    }

    fun startPatrol(plate: String, km: String) {
        type("Kennzeichen", plate)
        type("Km-Stand Beginn", km)
        click("Kontrollfahrt starten")
        // Returns only once the end button is shown, that is, once the patrol is running.
        show("Kontrollfahrt beenden")
    }

    /** Answers the open photo picker with this many small JPEG photos. */
    fun pickPhotos(count: Int) {
        // Each URI is registered in Robolectric's content resolver with a small 40 by 30 JPEG, so
        // the app can read the picked images.
        val uris = (1..count).map { Uri.parse("content://media/picked/$it") }
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        uris.forEach { shadowOf(rule.activity.contentResolver).registerInputStream(it, jpeg.inputStream()) }
        // The first URI forms the ClipData and the rest are added as items, the shape in which a
        // multi-select picker returns several results.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // Takes the intent the app started for a result and answers it with RESULT_OK; this works
        // only after a click has opened the picker.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // The button label then counts the picked photos out of 5, which confirms the app took
        // them up.
        show("Fotos auswählen ($count/5)")
    }
}
