/*
 * Holds all screen state for the app in one Compose state value and runs every action as a
 * coroutine in viewModelScope that calls the API and writes back a copied state or an error text.
 * Login comes first: it stores the session token that the same session store, given to ApiClient,
 * holds for later calls, and it loads the current user and their running patrol. Patrol,
 * inspection, water report, statistics and report actions each set their own loading flag and
 * clear it on success or failure. Notice refreshes and history checks carry a version counter, so
 * a reply that arrives after a newer request or a clear is dropped.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import de.ralvirel.schoenebeck.fischereiaufsicht.data.ApiClient
import de.ralvirel.schoenebeck.fischereiaufsicht.data.CreateInspectionRequest
import de.ralvirel.schoenebeck.fischereiaufsicht.data.CredentialStore
import de.ralvirel.schoenebeck.fischereiaufsicht.data.EmailReportRequest
import de.ralvirel.schoenebeck.fischereiaufsicht.data.EndPatrolRequest
import de.ralvirel.schoenebeck.fischereiaufsicht.data.HistoryRequest
import de.ralvirel.schoenebeck.fischereiaufsicht.data.InspectionDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.InspectionPhotoDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.LoginRequest
import de.ralvirel.schoenebeck.fischereiaufsicht.data.PushDeviceRequest
import de.ralvirel.schoenebeck.fischereiaufsicht.data.SessionStore
import de.ralvirel.schoenebeck.fischereiaufsicht.data.StartPatrolRequest
import de.ralvirel.schoenebeck.fischereiaufsicht.data.WaterReportRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import java.io.IOException
import java.time.YearMonth

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The same store object is handed to ApiClient below, so save and clear here act on the store
     * the client was built with.
     */
    private val session = SessionStore(application)
    private val credentials = CredentialStore(application)
    internal val api = ApiClient(session).api

    /**
     * Every method replaces the whole value, mostly through copy, so Compose readers see one
     * consistent snapshot per change.
     */
    val state = mutableStateOf(AppUiState())

    init {
        // The state starts with checkingSession false at once, and nothing in this class restores
        // a stored session, so the first screen is the login.
        state.value = AppUiState(checkingSession = false)
    }

    fun hasSavedCredentials(): Boolean = credentials.hasSaved()
    /**
     * Returns an empty string when no credentials are saved.
     */
    fun savedUsername(): String = credentials.read()?.first.orEmpty()

    /**
     * Reuses the stored pair and passes rememberCredentials false, because the pair is already
     * stored. With nothing stored it only sets an error.
     */
    fun biometricLogin() = viewModelScope.launch {
        val saved = credentials.read()
        if (saved == null) {
            state.value = state.value.copy(error = "Keine gespeicherten Zugangsdaten vorhanden.")
            return@launch
        }
        loginWithCredentials(saved.first, saved.second, rememberCredentials = false)
    }

    fun login(username: String, password: String, rememberCredentials: Boolean) = viewModelScope.launch {
        // Only the username is trimmed. The password is sent exactly as typed.
        loginWithCredentials(username.trim(), password, rememberCredentials)
    }

    /**
     * The old session is cleared before the login call. The new token is saved before me() and
     * patrols() run. Credentials are stored only after all three calls succeed, and the state is
     * then rebuilt from scratch, which drops errors and data from earlier sessions.
     */
    private suspend fun loginWithCredentials(username: String, password: String, rememberCredentials: Boolean) {
        session.clear()
        state.value = state.value.copy(loading = true, error = null)
        runCatching {
            val resp = api.login(LoginRequest(username, password))
            session.save(resp.token, resp.expiresAt)
            val me = api.me()
            // The running patrol is the first one with status RUNNING whose userId matches the
            // logged-in user. Other users' running patrols are ignored.
            val running = api.patrols().firstOrNull { it.status == "RUNNING" && it.userId == me.id }
            if (rememberCredentials) credentials.save(username, password)
            state.value = AppUiState(checkingSession = false, user = me, runningPatrol = running)
            refreshNotices()
            registerPushDevice()
        }.onFailure { state.value = state.value.copy(loading = false, error = it.errorText()) }
    }

    fun forgetSavedCredentials() {
        credentials.clear()
        state.value = state.value.copy(error = null)
    }

    /**
     * Does nothing without a logged-in user. A failed registration is swallowed by runCatching and
     * never shows as an error.
     */
    fun registerPushDevice() {
        if (state.value.user == null) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            viewModelScope.launch { runCatching { api.registerPushDevice(PushDeviceRequest(token)) } }
        }
    }

    private fun noticeDebug(message: String) {
        Log.d("KAV_NOTICES", message)
    }

    /**
     * Each call takes the next version number. If request #3 is still waiting when markNoticeRead
     * raises the counter to 4, the list from #3 is discarded.
     */
    fun refreshNotices() = viewModelScope.launch {
        val requestVersion = ++noticesRequestVersion
        if (state.value.user == null) {
            noticeDebug("REQUEST #$requestVersion skipped: no user")
            return@launch
        }
        noticeDebug("REQUEST #$requestVersion start; unread=${state.value.unreadNoticeIds.size}; ids=${state.value.unreadNoticeIds}")
        state.value = state.value.copy(noticesLoading = true)
        runCatching {
            api.notifications()
        }.onSuccess { notices ->
            noticeDebug("REQUEST #$requestVersion result count=${notices.size}; items=${notices.joinToString { "${it.id}:isRead=${it.isRead}" }}; currentVersion=$noticesRequestVersion")
            // A stale result returns without touching noticesLoading. The newer request or
            // markNoticeRead that replaced it clears that flag.
            if (requestVersion != noticesRequestVersion) {
                noticeDebug("REQUEST #$requestVersion ignored as stale")
                return@onSuccess
            }
            state.value = state.value.copy(
                notices = notices,
                unreadNoticeIds = notices.filter { !it.isRead }.map { it.id }.toSet(),
                noticesLoading = false
            )
            noticeDebug("REQUEST #$requestVersion applied; unread=${state.value.unreadNoticeIds.size}; ids=${state.value.unreadNoticeIds}")
        }.onFailure {
            noticeDebug("REQUEST #$requestVersion ERROR: ${it::class.java.simpleName}: ${it.message}")
            // An error from a superseded request is only logged, so it cannot overwrite the state
            // of a newer one.
            if (requestVersion == noticesRequestVersion) {
                state.value = state.value.copy(noticesLoading = false, error = it.errorText())
            }
        }
    }

    /**
     * Updates the local list and unread set directly instead of fetching again. On failure the
     * notices stay as they were and only the error is set.
     */
    fun markNoticeRead(id: Long) = viewModelScope.launch {
        runCatching { api.markNotificationRead(id) }
            .onSuccess {
                // Invalidates any refresh still running, because its list may come from before
                // this read, and ends its loading.
                noticesRequestVersion += 1
                noticeDebug("MARK_READ id=$id; invalidated requests, version=$noticesRequestVersion")
                state.value = state.value.copy(
                    unreadNoticeIds = state.value.unreadNoticeIds - id,
                    noticesLoading = false,
                    notices = state.value.notices.map { notice -> if (notice.id == id) notice.copy(isRead = true) else notice }
                )
            }
            .onFailure { state.value = state.value.copy(error = it.errorText()) }
    }

    fun startPatrol(plate: String, km: String, onDone: () -> Unit = {}) = viewModelScope.launch {
        state.value = state.value.copy(loading = true, error = null)
        runCatching {
            // A blank plate becomes null rather than an empty string.
            val reg = plate.trim().takeIf { it.isNotBlank() }
            // "12,5" becomes 12.5, and "" or non-numeric input becomes null.
            val startKm = km.num()
            val patrol = api.startPatrol(StartPatrolRequest(reg, startKm))
            state.value = state.value.copy(loading = false, runningPatrol = patrol)
            // onDone runs only after the server returned the patrol, inside runCatching, so an
            // exception thrown by onDone is also shown as an error.
            onDone()
        }.onFailure { state.value = state.value.copy(loading = false, error = it.errorText()) }
    }

    fun endPatrol(km: String) = viewModelScope.launch {
        // Without a running patrol this returns before any loading flag is set.
        val p = state.value.runningPatrol ?: return@launch
        state.value = state.value.copy(loading = true, error = null)
        runCatching {
            api.endPatrol(p.id, EndPatrolRequest(km.num()))
            state.value = state.value.copy(loading = false, runningPatrol = null)
        }.onFailure { state.value = state.value.copy(loading = false, error = it.errorText()) }
    }

    /**
     * Uses its own recentLoading flag, so it does not disturb the shared loading spinner.
     */
    fun loadRecentInspections() = viewModelScope.launch {
        state.value = state.value.copy(recentLoading = true, error = null)
        runCatching { api.recentInspections() }
            .onSuccess { state.value = state.value.copy(recentLoading = false, recent = it) }
            .onFailure { state.value = state.value.copy(recentLoading = false, error = it.errorText()) }
    }

    fun loadAssistantData() = viewModelScope.launch {
        state.value = state.value.copy(loading = true, error = null)
        runCatching {
            // The two calls run one after another. If either fails, neither list is updated.
            val waters = api.waters()
            val types = api.offenseTypes()
            state.value = state.value.copy(loading = false, waters = waters, offenseTypes = types)
        }.onFailure { state.value = state.value.copy(loading = false, error = it.errorText()) }
    }

    // Responses of superseded requests are discarded.
    private var historyRequestVersion = 0
    /**
     * Kept only so clearHistory can tell whether a check is still active.
     */
    private var historyCheck: Job? = null
    private var noticesRequestVersion = 0

    /**
     * If check A (version 1) is still waiting when check B (version 2) starts, A's result or error
     * is dropped and only B's lands in history.
     */
    fun checkHistory(req: HistoryRequest) = viewModelScope.launch {
        val requestVersion = ++historyRequestVersion
        state.value = state.value.copy(loading = true, error = null)
        runCatching { api.checkHistory(req) }
            .onSuccess { result ->
                if (requestVersion == historyRequestVersion) {
                    state.value = state.value.copy(loading = false, history = result)
                }
            }
            .onFailure { error ->
                if (requestVersion == historyRequestVersion) {
                    state.value = state.value.copy(loading = false, error = error.errorText())
                }
            }
    }.also { historyCheck = it }

    /**
     * Creates the inspection first, then uploads at most five photos to the new id. onDone and
     * saved receive the created inspection with the uploaded photos attached, and they run only
     * when both steps succeed.
     */
    fun saveInspection(req: CreateInspectionRequest, photos: List<Uri>, onDone: (InspectionDto) -> Unit) = viewModelScope.launch {
        state.value = state.value.copy(loading = true, error = null)
        runCatching {
            val created = api.createInspection(req)
            val uploaded = if (photos.isEmpty()) emptyList() else {
                val contentResolver = getApplication<Application>().contentResolver
                // Files are named by position, e.g. the second uri becomes inspection_2.jpg, and
                // all are sent under the same form field photos[].
                val parts = photos.take(5).mapIndexed { index, uri ->
                    val prepared = prepareWaterReportPhoto(contentResolver, uri)
                    MultipartBody.Part.createFormData(
                        "photos[]",
                        "inspection_${index + 1}.jpg",
                        prepared.toRequestBody("image/jpeg".toMediaTypeOrNull())
                    )
                }
                if (parts.isNotEmpty()) api.uploadPhotos(created.id, parts) else emptyList()
            }
            // Replaces the created inspection's photo list with the ones the upload returned.
            created.copy(photos = uploaded.map { InspectionPhotoDto(it.id, it.attachmentId, it.url) })
        }.onSuccess {
            state.value = state.value.copy(loading = false, saved = it)
            onDone(it)
        }.onFailure { state.value = state.value.copy(loading = false, error = it.errorText()) }
    }


    /**
     * Runs three calls in order: create the report, upload up to five photos, then finish it. The
     * success message depends on whether the finished report's emailStatus is SENT.
     */
    fun submitWaterReport(request: WaterReportRequest, photos: List<Uri>, onDone: () -> Unit) = viewModelScope.launch {
        state.value = state.value.copy(waterReportSending = true, waterReportMessage = null, error = null)
        runCatching {
            val created = api.createWaterReport(request)
            if (photos.isNotEmpty()) {
                val contentResolver = getApplication<Application>().contentResolver
                val parts = photos.take(5).mapIndexed { index, uri ->
                    val prepared = prepareWaterReportPhoto(contentResolver, uri)
                    MultipartBody.Part.createFormData(
                        "photos[]",
                        "water_${index + 1}.jpg",
                        prepared.toRequestBody("image/jpeg".toMediaTypeOrNull())
                    )
                }
                // Takes the id from the create call, so photos are attached to the report that was
                // just made.
                api.uploadWaterReportPhotos(created.id, parts)
            }
            api.finishWaterReport(created.id)
        }.onSuccess { finished ->
            val message = if (finished.emailStatus == "SENT") {
                "Meldung gespeichert und E-Mail versendet."
            } else {
                "Meldung gespeichert. E-Mail-Versand bitte im Adminbereich pr\u00fcfen."
            }
            state.value = state.value.copy(waterReportSending = false, waterReportMessage = message)
            onDone()
        }.onFailure {
            // The text warns that the report may already exist, because a failure in the upload or
            // finish step comes after create has succeeded.
            state.value = state.value.copy(
                waterReportSending = false,
                error = "Meldung/Fotos: ${it.errorText()}. Falls bereits gespeichert, bitte im Adminbereich pr\u00fcfen, bevor du erneut sendest."
            )
        }
    }

    fun clearWaterReportMessage() {
        state.value = state.value.copy(waterReportMessage = null)
    }


    fun loadStatistics(from: String, to: String) = viewModelScope.launch {
        state.value = state.value.copy(statsLoading = true, error = null)
        // The from and to strings are passed to the API unchanged.
        runCatching { api.statistics(from, to) }
            .onSuccess { state.value = state.value.copy(statsLoading = false, statistics = it) }
            .onFailure { state.value = state.value.copy(statsLoading = false, error = it.errorText()) }
    }

    /** The month's first and last day, e.g. 2024-02-01 to 2024-02-29. */
    fun loadMonthStats(year: Int, month: Int) =
        YearMonth.of(year, month).let { loadStatistics(it.atDay(1).toString(), it.atEndOfMonth().toString()) }

    /**
     * For 2024 this requests "2024-01-01" to "2024-12-31". The year is not checked.
     */
    fun loadYearStats(year: Int) = loadStatistics("$year-01-01", "$year-12-31")

    fun sendReportEmail(month: String, travel: Boolean) = viewModelScope.launch {
        state.value = state.value.copy(reportSending = true, error = null, reportMessage = null)
        runCatching {
            // The travel flag only picks the endpoint. Both get the same month request.
            if (travel) api.emailTravelReport(EmailReportRequest(month)) else api.emailMonthlyReport(EmailReportRequest(month))
        }.onSuccess {
            // A response without success counts as unconfirmed. A missing email address falls back
            // to a generic phrase.
            val msg = if (it.success) {
                "Bericht wurde an ${it.email ?: "die hinterlegte E-Mail-Adresse"} gesendet."
            } else {
                "Versand konnte nicht best\u00e4tigt werden."
            }
            state.value = state.value.copy(reportSending = false, reportMessage = msg)
        }.onFailure {
            state.value = state.value.copy(reportSending = false, error = it.errorText())
        }
    }

    fun clearReportMessage() {
        state.value = state.value.copy(reportMessage = null)
    }

    /**
     * Bumping the version also discards a check still in flight, so a cleared result does not come
     * back; the loading that check started ends here.
     */
    fun clearHistory() {
        historyRequestVersion += 1
        // With no check active, loading keeps its value, e.g. a patrol start that is still running
        // keeps its spinner.
        state.value = state.value.copy(history = null, loading = state.value.loading && historyCheck?.isActive != true)
    }
    /**
     * Also drops history, so the next inspection flow starts without the previous result.
     */
    fun clearSaved() { state.value = state.value.copy(history = null, saved = null) }

    /**
     * Resets the state to a fresh AppUiState, dropping the user and all loaded data. Saved
     * credentials are kept, so biometric login stays available. The unregister call runs later
     * from the token callback, and any failure of it is ignored.
     */
    fun logout() {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            viewModelScope.launch { runCatching { api.unregisterPushDevice(PushDeviceRequest(token)) } }
        }
        session.clear()
        state.value = AppUiState(checkingSession = false)
    }

    fun clearError() {
        state.value = state.value.copy(error = null)
    }

    /**
     * Accepts a comma as the decimal mark, e.g. " 3,75 " becomes 3.75.
     */
    private fun String.num(): Double? = trim().replace(',', '.').takeIf { it.isNotEmpty() }?.toDoubleOrNull()

    private fun Throwable.errorText(): String = when (this) {
        is HttpException -> {
            // Reads at most 500 characters of the error body. If reading fails or there is no
            // body, the text becomes "HTTP <code>: Serverfehler".
            val body = runCatching { response()?.errorBody()?.string()?.take(500) }.getOrNull()
            "HTTP ${code()}: ${body ?: "Serverfehler"}"
        }
        is IOException -> "Netzwerkfehler: ${message}"
        else -> this::class.java.simpleName + ": " + message
    }
}
