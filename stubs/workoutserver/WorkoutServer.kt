// Replacement for the app's server (https://api.workout.example/), which can't be had here. It
// serves every endpoint of network/api/IWorkoutApi.kt on 127.0.0.1, keeps its users in memory and
// computes each answer from what it was sent and what it holds; the workout plan, music, store
// links, challenges and achievements are data in server-data.json beside this file, and the
// achievements' pictures are in media/ (it serves no videos or music: the player stand-in reads
// none). Weights are kept in kg and heights in cm, and shown in the user's units. Tests and the
// README's start run it in-process and point the app at it with the system property
// workout.endpoint.
package workoutserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

class WorkoutServer private constructor(private val http: HttpServer) {

    class User(val token: String) {
        var name: String? = null
        var age: Int? = null
        var gender: Int? = null
        var illnesses: List<Int>? = null
        var workoutHours: Int? = null
        var timezone: String? = null
        var heightCm: Double? = null
        var avatar: ByteArray? = null
        var avatarUrl: String? = null
        var system = METRIC
        var subscribed = false
        var onboardingFinished = false

        /** type 1 weight, 2 stay fit, 3 power; weights in kg. */
        var goal: Goal? = null
        val weights = mutableListOf<Pair<LocalDate, Double>>()

        var state = "READY"
        var restUntil = 0L
        var restSeconds = 0L
        var progress = 0
        var pulse: Int? = null

        /** What the user did, by kind (workout, breath, weight), with its time. */
        val events = mutableListOf<Pair<String, Long>>()

        /** Challenge subscriptions: type, first week, last week (null while subscribed). */
        val subscriptions = mutableListOf<Triple<String, Int, Int?>>()
        val tvs = mutableListOf<String>()
        var breathSessions = 0
    }

    class Goal(val type: Int, val targetKg: Double?, val deadline: String?, val initialKg: Double?)

    private class Failure(val status: Int, val code: Int, message: String) : Exception(message)

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")

    val url get() = "http://127.0.0.1:${http.address.port}/"

    /** Milliseconds since the epoch; a test may move it. */
    var clock: () -> Long = System::currentTimeMillis

    private val gson = Gson()
    private val data = JsonParser.parseString(
        WorkoutServer::class.java.getResourceAsStream("server-data.json")!!.bufferedReader().readText()
    ).asJsonObject
    private val plan = data.getAsJsonArray("plan").map { it.asJsonObject }
    private val users = mutableMapOf<String, User>()
    private val logins = mutableMapOf<String, User>()

    fun stop() = http.stop(0)

    /**
     * For tests: a user who signed in elsewhere, with the given subscription; returns its token.
     */
    @Synchronized
    fun createUser(subscribed: Boolean, onboardingFinished: Boolean = true): String {
        val user = User(UUID.randomUUID().toString())
        user.subscribed = subscribed
        user.onboardingFinished = onboardingFinished
        users[user.token] = user
        return user.token
    }

    @Synchronized
    fun user(token: String) = users.getValue(token)

    private fun dateOf(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()

    private val today get() = dateOf(clock())

    private fun week(date: LocalDate) = (date.toEpochDay() / 7).toInt()

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (failure: Failure) {
            json(failure.status, mapOf("code" to failure.code, "message" to failure.message))
        } catch (error: RuntimeException) {
            json(400, mapOf("code" to 400, "message" to error.toString()))
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun json(status: Int, value: Any?) = Reply(status, gson.toJson(value).toByteArray())

    private fun ok(value: Any?) = json(200, mapOf("code" to 0, "message" to "OK", "data" to value))

    private fun dispatch(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.trim('/')
        val query = exchange.requestURI.rawQuery?.split('&')?.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        } ?: emptyMap()
        val body = exchange.requestBody.readBytes()
        val route = "${exchange.requestMethod} ${path.removePrefix("api/v1/")}"
        when (route) {
            "POST public/auth/google" -> return signIn("google", body(body), "code")
            "POST public/auth/facebook" -> return signIn("facebook", body(body), "token")
            "GET public/store_links" -> return ok(data["storeLinks"])
        }
        if (route.startsWith("GET media/")) {
            // Avatars that users uploaded, and the pictures beside this file; there are no videos.
            val file = users.values.find { it.avatarUrl == url + path }?.avatar
                ?: WorkoutServer::class.java.getResourceAsStream(path)?.use { it.readBytes() }
                ?: throw Failure(404, 404, "No such file")
            return Reply(200, file, "image/*")
        }
        val user = exchange.requestHeaders.getFirst("X-MOBILE-AUTH-TOKEN")?.removePrefix("Bearer ")?.let { users[it] }
            ?: throw Failure(401, 401, "Not signed in")
        return when (route) {
            "GET profile" -> ok(profile(user))
            "POST profile" -> ok(profile(user.also { updateProfile(it, body(body)) }))
            "POST profile/avatar/upload" -> ok(profile(user.also { uploadAvatar(it, exchange, body) }))
            "GET onboarding" -> ok(onboarding(user))
            "PUT onboarding" -> ok(onboarding(user.also { saveOnboarding(it, body(body)) }))
            "GET profile/workout" -> ok(workoutData(user))
            "POST profile/workout" -> ok(workoutData(user.also { saveWorkoutData(it, body(body)) }))
            // Google can't be asked here, so no receipt is ever accepted.
            "POST payment/google/receipt" -> throw Failure(400, 400, "The receipt can't be verified")
            else -> content(user, route, query, body)
        }
    }

    /**
     * What only a subscriber gets; anyone else gets the code 1000, subscription expired.
     */
    private fun content(user: User, route: String, query: Map<String, String>, body: ByteArray): Reply {
        if (!user.subscribed) throw Failure(403, 1000, "Subscription expired")
        val parts = route.split('/')
        return when {
            route == "GET training/status" -> ok(status(user))
            route == "POST training" -> ok(train(user, body(body)))
            route == "GET training/sounds" -> ok(data.getAsJsonArray("sounds").map { media(it.asString) })
            route == "POST breath_practice/start" -> ok(breath(user, true))
            route == "POST breath_practice/finish" -> ok(breath(user, false))
            route == "GET connect" -> {
                val device = query["deviceId"].orEmpty().ifEmpty { throw Failure(400, 400, "No device") }
                user.tvs += device
                ok(mapOf("deviceId" to device))
            }
            route == "GET challenge/current" -> ok(challenges().map { challenge(user, it, week(today)) })
            route.startsWith("GET challenge/last_weeks/") -> ok(history(user, week(today) - parts[2].toInt() + 1, week(today)))
            route.startsWith("GET challenge/range_weeks/") -> ok(history(user, parts[2].toInt(), parts[3].toInt()))
            route == "POST challenge/subscribe" || route == "POST challenge/unsubscribe" -> {
                val challenge = challenges().find { it["type"].asString == body(body)["type"]?.asString }
                    ?: throw Failure(404, 404, "No such challenge")
                subscribe(user, challenge["type"].asString, route.endsWith("/subscribe"))
                ok(challenge(user, challenge, week(today)))
            }
            route == "GET achievement" -> ok(achievements(user))
            route == "GET weight/summary" -> ok(weightSummary(user))
            route == "GET weight/statistics" -> {
                val from = today.minusDays(query["period"]?.toLongOrNull() ?: 7)
                ok(mapOf("userWeights" to user.weights.filter { it.first > from }.map { weightStat(user, it) }))
            }
            else -> throw Failure(404, 404, "No such endpoint")
        }
    }

    private fun body(bytes: ByteArray): JsonObject =
        runCatching { JsonParser.parseString(String(bytes)).asJsonObject }.getOrNull() ?: JsonObject()

    private fun JsonObject.text(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.number(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asInt

    private fun media(name: String) = "${url}media/$name"

    private fun signIn(provider: String, request: JsonObject, key: String): Reply {
        val credential = request.text(key).orEmpty().ifEmpty { throw Failure(400, 400, "No $key") }
        val user = logins.getOrPut("$provider:$credential") {
            User(UUID.randomUUID().toString()).also { users[it.token] = it }
        }
        return ok(mapOf("token" to user.token))
    }

    // Units: the user's system decides how weights and heights are read and written.

    private fun toKg(user: User, weight: String) =
        weight.toDouble().let { if (user.system == METRIC) it else it / LBS_PER_KG }

    private fun weightText(user: User, kg: Double?) =
        kg?.let { DECIMAL.format(if (user.system == METRIC) it else it * LBS_PER_KG) }

    private fun toCm(user: User, height: String) = if (user.system == METRIC) {
        height.toDouble()
    } else {
        height.split(',').let { it[0].toInt() * 12 + (it.getOrNull(1)?.toIntOrNull() ?: 0) } * CM_PER_INCH
    }

    private fun heightText(user: User, cm: Double?) = cm?.let {
        if (user.system == METRIC) {
            it.roundToInt().toString()
        } else {
            (it / CM_PER_INCH).roundToInt().let { inches -> "${inches / 12},${inches % 12}" }
        }
    }

    private val User.weightKg get() = weights.lastOrNull()?.second

    private fun logWeight(user: User, kg: Double) {
        user.weights.removeAll { it.first == today }
        user.weights += today to kg
        user.events += "weight" to clock()
        val goal = user.goal ?: return
        val target = goal.targetKg ?: return
        val initial = goal.initialKg ?: return
        // A weight goal ends once the weight reaches its target from the side it started on.
        if (goal.type == WEIGHT_GOAL && (if (initial >= target) kg <= target else kg >= target)) user.goal = null
    }

    private fun setGoal(user: User, goal: JsonObject) {
        val type = goal.number("type") ?: return
        user.goal = Goal(type, goal.text("targetWeight")?.let { toKg(user, it) }, goal.text("deadlineDate"), user.weightKg)
    }

    private fun goalJson(user: User) = user.goal?.let {
        mapOf(
            "type" to it.type, "targetWeight" to weightText(user, it.targetKg),
            "deadlineDate" to it.deadline, "initialWeight" to weightText(user, it.initialKg)
        )
    }

    private fun profile(user: User) = mapOf(
        "name" to user.name, "age" to user.age, "gender" to user.gender, "illnesses" to user.illnesses,
        "height" to heightText(user, user.heightCm), "weight" to weightText(user, user.weightKg),
        "avatarUrl" to user.avatarUrl, "measurementSystem" to user.system,
        "hasValidSubscription" to user.subscribed, "isOnboardingFinished" to user.onboardingFinished
    )

    private fun updateProfile(user: User, request: JsonObject) {
        request.text("name")?.let { user.name = it }
        request.number("age")?.let { user.age = it }
        request.number("gender")?.let { user.gender = it }
        request.text("height")?.let { user.heightCm = toCm(user, it) }
        request.getAsJsonArray("illnesses")?.let { list -> user.illnesses = list.map { it.asInt } }
        request.text("weight")?.let { toKg(user, it) }?.takeIf { it != user.weightKg }?.let { logWeight(user, it) }
    }

    /**
     * Takes the multipart part named image.
     */
    private fun uploadAvatar(user: User, exchange: HttpExchange, body: ByteArray) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.ifEmpty { null } ?: throw Failure(400, 400, "Not multipart")
        // ISO-8859-1 keeps one char per byte, so the image's bytes pass through unchanged.
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").find { it.contains("name=\"image\"") } ?: throw Failure(400, 400, "No image")
        user.avatar = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        user.avatarUrl = media("avatar/${UUID.randomUUID()}")
    }

    private fun onboarding(user: User) = mapOf(
        "name" to user.name, "avatarUrl" to user.avatarUrl, "gender" to user.gender,
        "measurementSystem" to user.system, "age" to user.age, "height" to heightText(user, user.heightCm),
        "weight" to weightText(user, user.weightKg), "goal" to goalJson(user), "illnesses" to user.illnesses,
        "workoutHours" to user.workoutHours, "timezone" to user.timezone
    )

    private fun saveOnboarding(user: User, request: JsonObject) {
        request.number("measurementSystem")?.let { user.system = it }
        updateProfile(user, request)
        request.text("avatarUrl")?.let { user.avatarUrl = it }
        request.text("timezone")?.let { user.timezone = it }
        request.getAsJsonObject("goal")?.let { setGoal(user, it) }
        request.number("workoutHours")?.let { user.workoutHours = it }
        // The last step brings the health answers, which finish onboarding.
        if (user.illnesses != null && user.workoutHours != null) user.onboardingFinished = true
    }

    private fun workoutData(user: User) = mapOf(
        "weight" to weightText(user, user.weightKg), "measurementSystem" to user.system, "currentGoal" to goalJson(user)
    )

    private fun saveWorkoutData(user: User, request: JsonObject) {
        request.number("measurementSystem")?.let { user.system = it }
        request.text("weight")?.let { logWeight(user, toKg(user, it)) }
        request.getAsJsonObject("currentGoal")?.let { setGoal(user, it) }
    }

    private fun weightStat(user: User, weight: Pair<LocalDate, Double>) =
        mapOf("weight" to weightText(user, weight.second), "date" to weight.first.toString())

    private fun weightSummary(user: User): Map<String, Any?> {
        val kg = user.weightKg
        val meters = user.heightCm?.div(100)
        return mapOf(
            "lastWeight" to user.weights.lastOrNull()?.let { weightStat(user, it) },
            "previousWeight" to user.weights.getOrNull(user.weights.size - 2)?.let { weightStat(user, it) },
            "goal" to goalJson(user),
            "bodyMassIndex" to if (kg != null && meters != null) DECIMAL.format(kg / (meters * meters)).toDouble() else 0.0
        )
    }

    // The workout: READY, then IN_PROGRESS through the plan's steps, then SCHEDULED for a rest.

    private fun status(user: User): Map<String, Any?> {
        if (user.state == "SCHEDULED" && clock() >= user.restUntil) user.state = "READY"
        val rest = user.state == "SCHEDULED"
        return mapOf(
            "status" to if (user.onboardingFinished) user.state else "LOCKED",
            "timeLeft" to if (rest) (user.restUntil - clock()) / 1000 else null,
            "totalWaitTime" to if (rest) user.restSeconds else null,
            "type" to when (user.goal?.type) { WEIGHT_GOAL -> "WEIGHT"; STAY_FIT_GOAL -> "YOGA"; POWER_GOAL -> "POWER"; else -> null }
        )
    }

    private fun rest(user: User, key: String) {
        user.state = "SCHEDULED"
        user.restSeconds = data[key].asLong
        user.restUntil = clock() + user.restSeconds * 1000
        user.progress = 0
    }

    private fun train(user: User, request: JsonObject): List<Map<String, Any?>> {
        val event = request.text("event")
        status(user)
        val inProgress = user.state == "IN_PROGRESS"
        return when {
            event == "START_TRAINING" && (user.state == "READY" || inProgress) && user.onboardingFinished -> {
                user.state = "IN_PROGRESS"
                actions(user)
            }
            event == "PULSE_MEASUREMENT" && inProgress -> {
                user.pulse = request.number("pulseValue") ?: throw Failure(400, 400, "No pulse value")
                user.progress = (user.progress until plan.size).first { plan[it].text("type") == "PULSE_MEASUREMENT" } + 1
                actions(user)
            }
            event == "LEAVE_TRAINING" -> emptyList<Map<String, Any?>>().also { rest(user, "restAfterLeaveSeconds") }
            event == "DELAY_TRAINING" -> emptyList<Map<String, Any?>>().also { rest(user, "delaySeconds") }
            event != null && event.startsWith("DONE_") && inProgress -> {
                user.progress = event.removePrefix("DONE_").toInt() + 1
                if (user.progress == plan.size) {
                    user.events += "workout" to clock()
                    rest(user, "restAfterWorkoutSeconds")
                }
                emptyList()
            }
            else -> throw Failure(409, 409, "Can't $event now")
        }
    }

    /**
     * The steps from the user's progress up to the next pulse measurement, whose answer brings the
     * rest, or up to the end, which FINISHED marks.
     */
    private fun actions(user: User): List<Map<String, Any?>> {
        val total = plan.sumOf { it["duration"].asLong }
        val actions = mutableListOf<Map<String, Any?>>()
        for (index in user.progress until plan.size) {
            val step = plan[index]
            val pulse = step.text("type") == "PULSE_MEASUREMENT"
            actions += mapOf(
                "type" to step.text("type"),
                "confirmEvent" to if (pulse) null else "DONE_$index",
                "payload" to mapOf(
                    "videoUrl" to media(step.text("video")!!), "totalTime" to total,
                    "completedTime" to plan.take(index).sumOf { it["duration"].asLong },
                    "fullName" to step.text("fullName"), "shortName" to step.text("shortName"),
                    "exerciseDuration" to step["duration"].asLong, "avgHeartRate" to user.pulse?.let { it * 6 }
                )
            )
            if (pulse) return actions
        }
        return actions + mapOf("type" to "FINISHED")
    }

    private fun breath(user: User, start: Boolean): Map<String, String> {
        if (start) user.breathSessions++ else user.events += "breath" to clock()
        return mapOf("id" to user.breathSessions.toString(), "videoUrl" to media(data["breathVideo"].asString))
    }

    // Challenges run by week: week n holds the days 7n to 7n + 6 after 1970-01-01.

    private fun challenges() = data.getAsJsonArray("challenges").map { it.asJsonObject }

    private fun subscribed(user: User, type: String, week: Int) =
        user.subscriptions.any { (t, from, to) -> t == type && from <= week && (to == null || to >= week) }

    private fun subscribe(user: User, type: String, on: Boolean) {
        val now = week(today)
        if (on && user.subscriptions.none { it.first == type && it.third == null }) {
            user.subscriptions += Triple(type, now, null)
        } else if (!on) {
            user.subscriptions.replaceAll { if (it.first == type && it.third == null) Triple(type, it.second, now) else it }
        }
    }

    private fun challenge(user: User, challenge: JsonObject, week: Int): Map<String, Any?> {
        val type = challenge["type"].asString
        val done = user.events.count { (kind, time) ->
            kind == challenge["event"].asString && week(dateOf(time)) == week
        }
        val on = subscribed(user, type, week) && (week < week(today) || user.subscriptions.any { it.first == type && it.third == null })
        return mapOf(
            "type" to type, "title" to challenge["title"].asString, "description" to challenge["description"].asString,
            "level" to challenge["level"].asString,
            "progress" to if (on) minOf(100.0, done * 100.0 / challenge["target"].asInt) else 0.0,
            "share_url" to "${url}challenge/$type", "is_subscribed" to on
        )
    }

    private fun history(user: User, fromWeek: Int, toWeek: Int): Map<String, Any?> {
        val weeks = (toWeek downTo fromWeek).map { week ->
            mapOf(
                "challenges" to challenges().filter { subscribed(user, it["type"].asString, week) }.map { challenge(user, it, week) },
                "from" to LocalDate.ofEpochDay(week * 7L).toString(), "to" to LocalDate.ofEpochDay(week * 7L + 6).toString(),
                "week_number" to week
            )
        }
        return mapOf("aggregated_challenges" to weeks, "previous_data_available" to user.subscriptions.any { it.second < fromWeek })
    }

    private fun achievements(user: User) = data.getAsJsonArray("achievements").map { it.asJsonObject }.map { achievement ->
        val times = user.events.filter { it.first == achievement["event"].asString }.map { it.second }
        mapOf(
            "title" to achievement["title"].asString, "description" to achievement["description"].asString,
            "icon" to media(achievement["icon"].asString),
            "received_at" to times.getOrNull(achievement["count"].asInt - 1)?.div(1000)
        )
    }

    companion object {
        private const val METRIC = 1
        private const val WEIGHT_GOAL = 1
        private const val STAY_FIT_GOAL = 2
        private const val POWER_GOAL = 3
        private const val LBS_PER_KG = 2.20462
        private const val CM_PER_INCH = 2.54
        private val DECIMAL = DecimalFormat("0.#", DecimalFormatSymbols(Locale.US))

        /**
         * Starts a server on a free port of 127.0.0.1.
         */
        fun start(): WorkoutServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val server = WorkoutServer(http)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }
    }
}
