/*
 * Starts the app and routes between its top-level screens. onCreate sets up the map library and
 * Firebase, then installs the Compose content. App shows a spinner during the session check, the
 * login form when no user exists, or the home scaffold. Home keeps the selected tab and a wizard
 * flag, and while the flag is set the wizard replaces the scaffold. Login offers password sign-in
 * and, when credentials were saved, a biometric sign-in that calls the view model only after the
 * system prompt succeeds.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import android.app.Activity
import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal
import android.preference.PreferenceManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.google.firebase.FirebaseApp
import de.ralvirel.schoenebeck.fischereiaufsicht.data.NoticeDto
import org.osmdroid.config.Configuration

/**
 * Scoped to the activity, so one instance survives configuration changes and is shared by every
 * screen.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads osmdroid's settings from the default shared preferences and sets its user agent to
        // the package name. This runs before setContent, so it precedes any map being composed.
        @Suppress("DEPRECATION")
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this))
        Configuration.getInstance().userAgentValue = packageName
        // Initialises Firebase only when no app exists yet, so a repeated onCreate does not try to
        // create the default app twice.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this)
        setContent { MaterialTheme { App(viewModel) } }
    }
}

/**
 * Order matters: the session check comes before the user test, so the login form is not shown
 * while a session is still being checked.
 */
@Composable
fun App(vm: AppViewModel) {
    val s = vm.state.value
    when {
        s.checkingSession -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        s.user == null -> LoginScreen(vm)
        else -> HomeScreen(vm)
    }
}

/**
 * Username, password and the keep flag survive configuration changes; password visibility and
 * saved do not. saved is read once from the view model and set false locally after forgetting, so
 * the biometric buttons disappear at once. The context must be an Activity for the cast, because
 * the biometric prompt needs one.
 */
@Composable
fun LoginScreen(vm: AppViewModel) {
    val s = vm.state.value
    val activity = LocalContext.current as Activity
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var keep by rememberSaveable { mutableStateOf(false) }
    val passwordVisible = remember { mutableStateOf(false) }
    var saved by remember { mutableStateOf(vm.hasSavedCredentials()) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Fischereiaufsicht", style = MaterialTheme.typography.headlineMedium)
        s.error?.let { MessageCard(it, vm::clearError) }
        Field("Benutzername", username, { username = it })
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Passwort") }, singleLine = true,
            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { LoginPasswordToggle(passwordVisible)() },
        )
        // toggleable on the row, with a null checkbox handler, makes the row and its label a
        // single toggle target.
        Row(Modifier.toggleable(keep) { keep = it }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(keep, null)
            Text("Zugangsdaten merken")
        }
        // keep is passed to login together with the credentials. While loading, the button is
        // disabled and its label is chosen from the loading flag.
        Button({ vm.login(username, password, keep) }, Modifier.fillMaxWidth(), enabled = !s.loading, content = { LoginButtonLabel(s.loading)(this) })
        if (saved) {
            // biometricLogin is called only from the prompt's success callback.
            OutlinedButton({ confirmBiometric(activity) { vm.biometricLogin() } }, Modifier.fillMaxWidth()) {
                Text("Biometrisch anmelden als ${vm.savedUsername()}")
            }
            TextButton({ vm.forgetSavedCredentials(); saved = false }) { Text("Gespeicherte Zugangsdaten vergessen") }
        }
    }
}

/** The framework's biometric prompt; onSuccess runs only after a confirmed authentication. */
private fun confirmBiometric(activity: Activity, onSuccess: () -> Unit) {
    // Only success is handled. The cancel button, errors and failed attempts leave the login
    // screen unchanged.
    BiometricPrompt.Builder(activity)
        .setTitle("Anmeldung bestätigen")
        .setNegativeButton("Abbrechen", activity.mainExecutor) { _, _ -> }
        .build()
        .authenticate(CancellationSignal(), activity.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) = onSuccess()
        })
}

/**
 * Tab and the wizard flag are saveable, so both survive rotation. While the flag is set, neither
 * the scaffold nor the tab bar is drawn, and the wizard's close callback clears the flag. The top
 * bar holds the error card instead of a title.
 */
@Composable
fun HomeScreen(vm: AppViewModel) {
    val s = vm.state.value
    var tab by rememberSaveable { mutableStateOf(HomeTab.CONTROL) }
    var wizard by rememberSaveable { mutableStateOf(false) }
    if (wizard) return InspectionWizard(vm) { wizard = false }
    Scaffold(
        topBar = { s.error?.let { MessageCard(it, vm::clearError) } },
        bottomBar = {
            NavigationBar {
                // Only the MORE tab can carry a badge, and only when the unread notice count is
                // above zero.
                HomeTab.entries.forEach { t ->
                    NavigationBarItem(t == tab, { tab = t }, label = { Text(t.label) }, icon = {
                        val unread = s.unreadNoticeIds.size
                        if (t == HomeTab.MORE && unread > 0) {
                            BadgedBox(badge = { Badge { Text("$unread") } }) { Icon(t.icon, null) }
                        } else Icon(t.icon, null)
                    })
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when (tab) {
                HomeTab.MAP -> MapScreen(vm)
                HomeTab.DIRECTORY -> DirectoryScreen(vm)
                HomeTab.CONTROL -> ControlScreen(vm) { wizard = true }
                HomeTab.REPORTS -> ReportsScreen(vm)
                HomeTab.MORE -> MoreScreen(vm)
            }
        }
    }
}

/**
 * Refreshes notices once each time the tab is composed. A tap goes through NoticeSelectAction with
 * markNoticeRead and the selection state. The chosen notice appears above the list in a
 * dismissable non-error card. Unread notices are bold, and rows are keyed by id, so ids must be
 * unique.
 */
@Composable
fun MoreScreen(vm: AppViewModel) {
    val s = vm.state.value
    val selected = remember { mutableStateOf<NoticeDto?>(null) }
    var saved by remember { mutableStateOf(vm.hasSavedCredentials()) }
    LaunchedEffect(Unit) { vm.refreshNotices() }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item { Text("Angemeldet als ${s.user?.displayName}", style = MaterialTheme.typography.titleMedium) }
        item { DetailSection("Hinweise") }
        selected.value?.let { n ->
            item { MessageCard("${n.title}\n\n${n.message}", { selected.value = null }, error = false) }
        }
        items(s.notices, key = { it.id }) { n ->
            val unread = n.id in s.unreadNoticeIds
            ListItem(
                headlineContent = { Text(n.title, fontWeight = if (unread) FontWeight.Bold else null) },
                supportingContent = { Text(if (unread) "Ungelesen" else "Gelesen") },
                modifier = Modifier.clickable(onClick = NoticeSelectAction(vm::markNoticeRead, n, selected)),
            )
        }
        item { Button(vm::logout, Modifier.fillMaxWidth().padding(top = 16.dp)) { Text("Abmelden") } }
        // saved is read once on composition and cleared locally after forgetting, so the button
        // hides at once.
        if (saved) item { TextButton({ vm.forgetSavedCredentials(); saved = false }) { Text("Gespeicherte Zugangsdaten vergessen") } }
    }
}
