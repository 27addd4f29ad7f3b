// Stand-in for the club's server, which this machine can't reach: the REST API of data/ApiService.kt
// under /wp-json/fischereiaufsicht/v1/, in memory, on 127.0.0.1. It checks logins and tokens, stores
// patrols, inspections, photos and water reports, matches histories, computes statistics from what it
// stores and records the e-mails it would send in an outbox instead of sending them.
package de.ralvirel.schoenebeck.fischereiaufsicht.stubs

import com.google.gson.Gson
import de.ralvirel.schoenebeck.fischereiaufsicht.data.CreateInspectionRequest
import de.ralvirel.schoenebeck.fischereiaufsicht.data.EmailReportRequest
import de.ralvirel.schoenebeck.fischereiaufsicht.data.EmailReportResponse
import de.ralvirel.schoenebeck.fischereiaufsicht.data.EndPatrolRequest
import de.ralvirel.schoenebeck.fischereiaufsicht.data.GeoJsonGeometryDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.HistoryRequest
import de.ralvirel.schoenebeck.fischereiaufsicht.data.HistoryResponse
import de.ralvirel.schoenebeck.fischereiaufsicht.data.InspectionDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.InspectionPhotoDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.LoginRequest
import de.ralvirel.schoenebeck.fischereiaufsicht.data.LoginResponse
import de.ralvirel.schoenebeck.fischereiaufsicht.data.NoticeDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.OffenseDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.OffenseTypeDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.PatrolDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.PhotoUploadResponse
import de.ralvirel.schoenebeck.fischereiaufsicht.data.PushDeviceRequest
import de.ralvirel.schoenebeck.fischereiaufsicht.data.StartPatrolRequest
import de.ralvirel.schoenebeck.fischereiaufsicht.data.StatisticsDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.UserDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.WaterDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.WaterReportCreated
import de.ralvirel.schoenebeck.fischereiaufsicht.data.WaterReportFinished
import de.ralvirel.schoenebeck.fischereiaufsicht.data.WaterReportRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/**
 * Every request runs inside a lock on this instance, so handlers read and change the shared state
 * one at a time; a Failure becomes a JSON body carrying its own code and message, and any other
 * exception becomes a 400. Apart from login and the /files/ downloads, a request needs an
 * X-FA-Token header naming a token that login issued less than 12 hours ago, or it gets a 401.
 * Routing strips BASE, replaces each run of digits with {id} to choose the handler, and passes the
 * first run of digits as the id, or 0 if there is none. A single counter, nextId, starts at 100
 * and numbers patrols, inspections, offenses, photos and water reports alike. The public
 * collections hold the served state, so a caller can inspect it, or change the mutable ones,
 * between requests, and shutdown() stops the listener.
 */
class FaServer {
    class User(val dto: UserDto, val password: String)
    class Mail(val to: String, val subject: String, val attachment: String, val body: String)
    private class Failure(val code: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val server = MockWebServer()
    private var nextId = 100L
    private val tokens = mutableMapOf<String, Pair<Long, LocalDateTime>>()
    private val photos = mutableMapOf<Long, ByteArray>()
    val reads = mutableSetOf(1L to 2L)
    private val waterReports = mutableMapOf<Long, Pair<WaterReportRequest, Int>>()

    // Seed data: a warden with an e-mail address and no running patrol, a colleague with one.
    val users = listOf(
        User(UserDto(1, "mmuster", "Max", "Muster", "max.muster@angelverein.example", "Max Muster"), "Aufsicht2026"),
        User(UserDto(2, "kschmidt", "Karin", "Schmidt", null, "Karin Schmidt"), "Elbe2026"),
    )
    val patrols = mutableListOf(
        PatrolDto(1, 2, stamp(LocalDateTime.now().minusHours(2)), null, "SBK-KS 12", 40210.0, null, 0, null, KM_RATE, null, "RUNNING"),
    )
    val inspections = mutableListOf<InspectionDto>()
    val waters = listOf(
        WaterDto(11, "101", "Elbe bei Schönebeck", "Fluss", null, 52.0225, 11.7530, district = "Schönebeck", boatAllowed = true,
            accessible = true, trollingAllowed = false, fishSpecies = "Zander, Barbe, Aland", remarks = "Buhnenfelder beachten"),
        WaterDto(12, "102", "Kiesgrube Felgeleben", "See", 14.5, 52.0050, 11.7180, GeoJsonGeometryDto("Polygon", listOf(listOf(
            listOf(11.7150, 52.0040), listOf(11.7210, 52.0040), listOf(11.7210, 52.0065), listOf(11.7150, 52.0065), listOf(11.7150, 52.0040),
        ))), boatAllowed = false, accessible = true, fishSpecies = "Hecht, Karpfen, Schleie"),
        WaterDto(13, "103", "Mühlengraben", "Graben", 2.1, 51.9850, 11.7650, accessible = false),
    )
    val offenseTypes = listOf(
        OffenseTypeDto(1, "F01", "Angeln ohne gültigen Fischereischein"),
        OffenseTypeDto(2, "F02", "Mindestmaß nicht eingehalten"),
        OffenseTypeDto(3, "F03", "Schonzeit nicht beachtet"),
        OffenseTypeDto(4, "F04", "Mehr als zwei Ruten"),
    )
    val notices = listOf(
        NoticeDto(1, "Schonzeit Zander", "Vom 1. April bis 31. Mai ist der Zander geschont.", "HIGH"),
        NoticeDto(2, "Dienstbesprechung", "Die nächste Dienstbesprechung ist am ersten Freitag des Monats."),
    )
    val outbox = mutableListOf<Mail>()
    val pushDevices = mutableMapOf<Long, MutableSet<String>>()

    /** Starts on 127.0.0.1 and returns the base URL that the app's setting takes. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@FaServer) {
                try {
                    handle(request)
                } catch (e: Failure) {
                    json(mapOf("code" to e.code, "message" to e.message), e.code)
                } catch (e: Exception) {
                    json(mapOf("code" to 400, "message" to "Ungültige Anfrage: ${e.message}"), 400)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url(BASE).toString()
    }

    fun shutdown() = server.shutdown()

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        if (path.startsWith("/files/")) {
            val bytes = photos[path.filter { it.isDigit() }.toLong()] ?: throw Failure(404, "Datei nicht gefunden")
            return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes))
        }
        val route = path.removePrefix(BASE)
        if (request.method == "POST" && route == "auth/login") return json(login(body(request)))
        val session = request.getHeader("X-FA-Token")?.let { tokens[it] }?.takeIf { it.second.isAfter(LocalDateTime.now()) }
            ?: throw Failure(401, "Nicht angemeldet oder Sitzung abgelaufen.")
        val user = users.first { it.dto.id == session.first }
        val id = Regex("\\d+").find(route)?.value?.toLong() ?: 0
        val url = request.requestUrl!!
        return json(when (request.method + " " + route.replace(Regex("\\d+"), "{id}")) {
            "GET me" -> user.dto
            "GET patrols" -> patrols
            "POST patrols/start" -> startPatrol(user, body(request))
            "POST patrols/{id}/end" -> endPatrol(user, id, body(request))
            "GET waters" -> waters
            "GET offense-types" -> offenseTypes
            "POST inspections" -> createInspection(user, body(request))
            "POST inspections/{id}/photos" -> uploadPhotos(user, id, request)
            "GET inspections/recent" -> inspections.filter { it.userId == user.dto.id }.sortedByDescending { it.id }.take(20)
            "POST inspections/check-history" -> checkHistory(body(request))
            "GET notifications" -> notices.map { it.copy(isRead = (user.dto.id to it.id) in reads) }
            "POST notifications/{id}/read" -> mapOf("success" to reads.add(user.dto.id to notice(id).id))
            "GET statistics" -> statistics(user, url.queryParameter("from")!!, url.queryParameter("to")!!)
            "POST reports/monthly/email" -> report(user, body(request), travel = false)
            "POST reports/travel/email" -> report(user, body(request), travel = true)
            "POST water-reports" -> createWaterReport(body(request))
            "POST water-reports/{id}/photos" -> mapOf("success" to true, "count" to uploadWaterReportPhotos(id, request))
            "POST water-reports/{id}/finish" -> finishWaterReport(id)
            "POST push/device" -> mapOf("success" to pushDevices.getOrPut(user.dto.id) { mutableSetOf() }.add(body<PushDeviceRequest>(request).token))
            "DELETE push/device" -> mapOf("success" to (pushDevices[user.dto.id]?.remove(body<PushDeviceRequest>(request).token) == true))
            else -> throw Failure(404, "Unbekannter Endpunkt: ${request.method} $route")
        })
    }

    private fun login(req: LoginRequest): LoginResponse {
        val user = users.firstOrNull { it.dto.username == req.username && it.password == req.password }
            ?: throw Failure(401, "Benutzername oder Passwort ist falsch.")
        val token = UUID.randomUUID().toString()
        val expires = LocalDateTime.now().plusHours(12)
        tokens[token] = user.dto.id to expires
        return LoginResponse(token, stamp(expires), user.dto)
    }

    private fun startPatrol(user: User, req: StartPatrolRequest): PatrolDto {
        if (patrols.any { it.userId == user.dto.id && it.status == "RUNNING" }) throw Failure(409, "Es läuft bereits eine Kontrollfahrt.")
        val patrol = PatrolDto(nextId++, user.dto.id, stamp(LocalDateTime.now()), null, req.licensePlate, req.odometerStart, null, 0, null, KM_RATE, null, "RUNNING")
        patrols += patrol
        return patrol
    }

    private fun endPatrol(user: User, id: Long, req: EndPatrolRequest): PatrolDto {
        val index = patrols.indexOfFirst { it.id == id && it.userId == user.dto.id && it.status == "RUNNING" }
        if (index < 0) throw Failure(404, "Keine laufende Kontrollfahrt $id.")
        val p = patrols[index]
        val end = LocalDateTime.now()
        val km = if (p.odometerStart != null && req.odometerEnd != null) req.odometerEnd - p.odometerStart else null
        if (km != null && km < 0) throw Failure(400, "Der Km-Stand am Ende liegt unter dem am Beginn.")
        val minutes = Duration.between(LocalDateTime.parse(p.startedAt), end).toMinutes().toInt()
        return p.copy(endedAt = stamp(end), odometerEnd = req.odometerEnd, distanceKm = km, durationMinutes = minutes, status = "ENDED")
            .also { patrols[index] = it }
    }

    private fun createInspection(user: User, req: CreateInspectionRequest): InspectionDto {
        val water = waters.firstOrNull { it.number == req.waterNumber } ?: throw Failure(400, "Unbekanntes Gewässer ${req.waterNumber}.")
        if (patrols.none { it.id == req.patrolId && it.userId == user.dto.id }) throw Failure(400, "Unbekannte Kontrollfahrt ${req.patrolId}.")
        val offenses = req.offenses.orEmpty().map { o ->
            val type = offenseTypes.firstOrNull { it.id == o.offenseTypeId }
            OffenseDto(nextId++, o.offenseTypeId, type?.code, o.offenseName ?: type?.name, o.remark)
        }
        val inspection = InspectionDto(nextId++, req.patrolId, user.dto.id, stamp(LocalDateTime.now()), water.number, water.name, req.status,
            req.fishingLicenseNumber, req.person, req.location, req.action, req.note, offenses, emptyList())
        inspections += inspection
        return inspection
    }

    private fun uploadPhotos(user: User, id: Long, request: RecordedRequest): List<PhotoUploadResponse> {
        val index = inspections.indexOfFirst { it.id == id && it.userId == user.dto.id }
        if (index < 0) throw Failure(404, "Keine Kontrolle $id.")
        val added = photoParts(request).map { bytes ->
            val attachment = nextId++
            photos[attachment] = bytes
            InspectionPhotoDto(nextId++, attachment, server.url("/files/$attachment.jpg").toString())
        }
        inspections[index] = inspections[index].let { it.copy(photos = it.photos.orEmpty() + added) }
        return added.map { PhotoUploadResponse(it.id, it.attachmentId, it.url) }
    }

    private fun photoParts(request: RecordedRequest): List<ByteArray> {
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val reader = MultipartReader(request.body, boundary)
        val parts = generateSequence { reader.nextPart() }
            .filter { it.headers["Content-Disposition"].orEmpty().contains("name=\"photos[]\"") }
            .map { it.body.readByteArray() }.toList()
        if (parts.isEmpty()) throw Failure(400, "Keine Fotos (photos[]) erhalten.")
        return parts
    }

    /** Matches by licence, full name, address (street, number, city) or phone; a postal code only adds to a match. */
    private fun checkHistory(req: HistoryRequest): HistoryResponse {
        fun same(a: String?, b: String?) = !a.isNullOrBlank() && a.trim().equals(b?.trim(), ignoreCase = true)
        val phone = req.phone.orEmpty().filter { it.isDigit() }
        val matches = inspections.mapNotNull { i ->
            val p = i.person
            val fields = listOfNotNull(
                "fishingLicenseNumber".takeIf { same(req.fishingLicenseNumber, i.fishingLicenseNumber) },
                "name".takeIf { same(req.firstName, p?.firstName) && same(req.lastName, p?.lastName) },
                "address".takeIf { same(req.street, p?.street) && same(req.houseNumber, p?.houseNumber) && same(req.city, p?.city) },
                "phone".takeIf { phone.length >= 6 && phone == p?.phone.orEmpty().filter { it.isDigit() } },
                "postalCode".takeIf { same(req.postalCode, p?.postalCode) },
            )
            if (fields.any { it != "postalCode" }) i.copy(matchedFields = fields) else null
        }.sortedByDescending { it.id }
        val quality = when {
            matches.isEmpty() -> "keine"
            matches.any { "fishingLicenseNumber" in it.matchedFields!! || it.matchedFields.size >= 3 } -> "hoch"
            else -> "mittel"
        }
        return HistoryResponse(matches.any { !it.offenses.isNullOrEmpty() }, matches.size, matches, quality)
    }

    private fun statistics(user: User, from: String, to: String): StatisticsDto {
        val range = LocalDate.parse(from)..LocalDate.parse(to)
        val ps = patrols.filter { it.userId == user.dto.id && LocalDate.parse(it.startedAt.take(10)) in range }
        val ins = inspections.filter { it.userId == user.dto.id && LocalDate.parse(it.inspectedAt.take(10)) in range }
        return StatisticsDto(from, to, ps.size, ins.map { it.waterNumber }.distinct().size, ins.size,
            ins.sumOf { it.offenses.orEmpty().size }, ps.sumOf { it.distanceKm ?: 0.0 }, ps.sumOf { it.durationMinutes })
    }

    /** Builds the month's report (inspections, or patrols with kilometres for travel) and records it as sent. */
    private fun report(user: User, req: EmailReportRequest, travel: Boolean): EmailReportResponse {
        val month = YearMonth.parse(req.month)
        val email = req.email ?: user.dto.email ?: throw Failure(400, "Keine E-Mail-Adresse hinterlegt.")
        val stats = statistics(user, month.atDay(1).toString(), month.atEndOfMonth().toString())
        val lines = if (travel) {
            patrols.filter { it.userId == user.dto.id && it.startedAt.startsWith(req.month) }.map {
                "${it.startedAt.take(10)};${it.licensePlate.orEmpty()};${it.odometerStart ?: ""};${it.odometerEnd ?: ""};${it.distanceKm ?: 0.0};" +
                    "%.2f".format(Locale.ROOT, (it.distanceKm ?: 0.0) * (it.kmRate ?: KM_RATE))
            }
        } else {
            inspections.filter { it.userId == user.dto.id && it.inspectedAt.startsWith(req.month) }.map { i ->
                "${i.inspectedAt};${i.waterNumber} ${i.waterName};${i.status};${i.offenses.orEmpty().joinToString(",") { it.offense_name.orEmpty() }}"
            }
        }
        val name = if (travel) "Fahrtkosten" else "Monatsbericht"
        val filename = "${name}_${req.month}_${user.dto.username}.csv"
        val summary = "Kontrollfahrten: ${stats.patrols}; Angler: ${stats.inspectedAnglers}; Vergehen: ${stats.offenses}; Kilometer: ${stats.distanceKm}"
        outbox += Mail(email, "$name ${req.month} – ${user.dto.displayName}", filename, (listOf(summary) + lines).joinToString("\n"))
        return EmailReportResponse(true, email, filename)
    }

    private fun createWaterReport(req: WaterReportRequest): WaterReportCreated {
        if (waters.none { it.number == req.waterNumber }) throw Failure(400, "Unbekanntes Gewässer ${req.waterNumber}.")
        if (req.reason.isBlank() || req.description.isBlank()) throw Failure(400, "Grund und Beschreibung fehlen.")
        val id = nextId++
        waterReports[id] = req to 0
        return WaterReportCreated(id, true)
    }

    private fun uploadWaterReportPhotos(id: Long, request: RecordedRequest): Int {
        val (req, count) = waterReports[id] ?: throw Failure(404, "Keine Gewässermeldung $id.")
        val added = photoParts(request).size
        waterReports[id] = req to count + added
        return added
    }

    private fun finishWaterReport(id: Long): WaterReportFinished {
        val (req, count) = waterReports[id] ?: throw Failure(404, "Keine Gewässermeldung $id.")
        val position = if (req.latitude != null && req.longitude != null) "${req.latitude}, ${req.longitude}" else "unbekannt"
        outbox += Mail(WATER_REPORT_ADDRESS, "Gewässermeldung ${req.waterNumber}: ${req.reason}", "$count Fotos",
            "${req.description}\nPosition: $position")
        return WaterReportFinished(id, true, "SENT")
    }

    private fun notice(id: Long) = notices.firstOrNull { it.id == id } ?: throw Failure(404, "Kein Hinweis $id.")

    private inline fun <reified T> body(request: RecordedRequest): T = gson.fromJson(request.body.readUtf8(), T::class.java)

    private fun json(value: Any?, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    companion object {
        const val BASE = "/wp-json/fischereiaufsicht/v1/"
        const val KM_RATE = 0.30
        const val WATER_REPORT_ADDRESS = "gewaesserwart@angelverein.example"
        private fun stamp(time: LocalDateTime): String = time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
    }
}
