// Starts the app as a user would on this machine, which has no Android device: MainActivity under
// Robolectric on a phone-sized screen, against the server stand-in. It prints the texts of the first
// screen. Run with: mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
package de.ralvirel.schoenebeck.fischereiaufsicht.stubs

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import de.ralvirel.schoenebeck.fischereiaufsicht.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.onAllNodesWithText("Passwort").fetchSemanticsNodes().isNotEmpty()
        }
        val texts = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.takeIf { it.isNotEmpty() } }
                .flatten().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }.toList()
        }
        println("Server stand-in: " + System.getProperty(StandIns.BASE_URL_PROPERTY))
        println("First screen: " + texts.joinToString(" | "))
    }
}
