/*
 * Holds one user's profile as mutable state, merged from three sources: another IUserProfile, an
 * onboarding network response and a WorkoutData response. Gson serializes only the @Expose fields.
 * Gender and illnesses arrive as integer server ids in genderServerValue and illnessesFromServer,
 * so fillAdditional must run after deserialization to turn them into enum values. Each
 * updateProfile overwrites mostly just the fields the source supplies non-null, and the
 * measurement system decides whether height and weight are also copied into the metric or British
 * slots. goal and britishHeight are computed on each read from the stored fields.
 */
package com.rallelio.workout.projectmodel.user

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.rallelio.workout.network.response.WorkoutData
import com.rallelio.workout.projectmodel.Goal
import com.rallelio.workout.projectmodel.IGoal
import com.rallelio.workout.projectmodel.IOnboardingNetwork
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.projectmodel.enums.Gender
import com.rallelio.workout.projectmodel.enums.GoalType
import com.rallelio.workout.projectmodel.enums.Illnesses
import com.rallelio.workout.projectmodel.enums.WorkoutHoursPerWeek
import com.rallelio.workout.utils.TimeUtils

import java.util.Date
import java.util.TimeZone

class UserProfile : IUserProfile {

    @Expose
    override var name: String? = null

    @Expose
    override var age: Int? = 0

    override var gender: Gender? = null

    /**
     * Raw server id for gender; the private setter leaves Gson reflection as the only writer, and
     * fillAdditional maps it into gender.
     */
    @Expose
    @SerializedName("gender")
    var genderServerValue: Int? = null
        private set

    @Expose
    @SerializedName("illnesses")
    var illnessesFromServer: List<Int>? = null
        private set

    @Expose
    override var height: String? = null

    override var heightMetric: String? = null

    override var heightBrit: String? = null

    override var weightMetric: String? = null

    override var weightBrit: String? = null

    @Expose
    override var weight: String? = null

    /**
     * Kept in step with measurementSystem by two of the updateProfile overloads: true only when
     * measurementSystem equals 1.
     */
    override var isMetricSystem = true

    @Expose
    override var avatarUrl: String? = null

    @Expose
    override var measurementSystem: Int? = 1

    @Expose
    override var hasValidSubscription = false

    @Expose
    override var isOnboardingFinished = false

    override var goalType: GoalType? = null

    override var targetWeight: String? = null

    override var initialWeight: String? = null

    override var deadline: Long? = null

    override var illnesses: List<Illnesses>? = null

    override var workoutHours: WorkoutHoursPerWeek? = null

    /**
     * Обновляет данные из другого профиля
     */
    override fun updateProfile(from: IUserProfile?) {
        // A null source leaves the profile unchanged.
        from ?: return

        from.name?.let { this.name = from.name }

        from.age?.let { this.age = from.age }

        from.gender?.let { this.gender = from.gender }

        from.height?.let { this.height = from.height }

        from.weight?.let { this.weight = from.weight }

        from.measurementSystem?.let {
            this.measurementSystem = from.measurementSystem
            // Compares the value just assigned; for example, measurementSystem 2 makes
            // isMetricSystem false, so height and weight go into the British slots below.
            this.isMetricSystem = measurementSystem == 1

            if (isMetricSystem) {
                from.height?.let { this.heightMetric = from.height }
                from.weight?.let { this.weightMetric = from.weight }
            } else {
                from.height?.let { this.heightBrit = from.height }
                from.weight?.let { this.weightBrit = from.weight }
            }
        }

        from.avatarUrl?.let { this.avatarUrl = from.avatarUrl }

        // These non-nullable flags are always overwritten, even with false, unlike the
        // null-guarded fields above.
        hasValidSubscription = from.hasValidSubscription

        isOnboardingFinished = from.isOnboardingFinished

        from.illnesses?.let { this.illnesses = from.illnesses }

        from.workoutHours?.let { this.workoutHours = from.workoutHours }
    }

    /**
     * Обновляет данные из сетевого ответа
     */
    override fun updateProfile(from: IOnboardingNetwork?) {
        from ?: return

        from.name?.let { this.name = from.name }

        from.age?.let { this.age = from.age }

        from.gender?.let {
            // A server gender id of 0 means no value, so the current gender is kept.
            if (it != 0) {
                this.gender = Gender.findByServerId(it)
            }
        }

        from.height?.let { this.height = from.height }

        from.weight?.let { this.weight = from.weight }

        from.measurementSystem?.let {
            this.measurementSystem = from.measurementSystem
            this.isMetricSystem = measurementSystem == 1

            if (isMetricSystem) {
                from.height?.let { this.heightMetric = from.height }
                from.weight?.let { this.weightMetric = from.weight }
            } else {
                from.height?.let { this.heightBrit = from.height }
                from.weight?.let { this.weightBrit = from.weight }
            }
        }

        from.avatarUrl?.let { this.avatarUrl = from.avatarUrl }

        // Goal fields apply only when the goal has a typeId; initialWeight is then overwritten
        // even when it is null.
        from.goal?.let { g ->
            g.typeId?.let { typeId ->
                goalType = GoalType.findByServerId(typeId)

                g.targetWeight?.let { targetWeight = g.targetWeight }

                initialWeight = g.initialWeight

                if (!g.deadlineDate.isNullOrEmpty()) {
                    val date = TimeUtils.SERVER_DATE_FORMAT.parse(g.deadlineDate!!)
                    // If parse yields null, 0 ms is converted to local time with the device's
                    // default time zone.
                    val ms = date?.time ?: 0L
                    deadline = TimeUtils.toLocalTime(ms, TimeZone.getDefault())
                }
            }
        }

        // Each server id is mapped to an enum through Illnesses.findByServerId.
        from.illnesses?.let { illnesses = from.illnesses?.map { Illnesses.findByServerId(it) } }

        from.workoutHours?.let { workoutHours = WorkoutHoursPerWeek.findByServerId(it) }
    }

    /**
     * Обновляет данные из сетевого ответа
     */
    override fun updateProfile(from: WorkoutData?) {
        from ?: return

        from.currentGoal?.let { g ->
            g.typeId?.let { typeId ->
                goalType = GoalType.findByServerId(typeId)

                g.targetWeight?.let { targetWeight = g.targetWeight }

                initialWeight = g.initialWeight

                if (!g.deadlineDate.isNullOrEmpty()) {
                    val date = TimeUtils.SERVER_DATE_FORMAT.parse(g.deadlineDate)
                    val ms = date?.time ?: 0L
                    deadline = TimeUtils.toLocalTime(ms, TimeZone.getDefault())
                }
            }
        } ?: run {
            // Also runs when currentGoal exists but its typeId is null, because the inner let then
            // yields null; in both cases goalType is cleared.
            goalType = null
        }

        // Only measurementSystem is stored here; isMetricSystem and the metric and British height
        // and weight slots keep their previous values.
        from.measurementSystem?.let { measurementSystem = from.measurementSystem }

        // An empty or null weight string keeps the current weight.
        if (!from.weight.isNullOrEmpty()) {
            weight = from.weight
        }
    }

    /**
     * Заполняет объекты из соответствующих серверных полей Integer
     */
    override fun fillAdditional() {

        // A missing gender id falls back to MALE, and a null or empty illness list becomes a
        // single NONE entry.
        gender = if (genderServerValue == null) {
            Gender.MALE
        } else {
            Gender.findByServerId(genderServerValue!!)
        }
        illnesses = if (illnessesFromServer.isNullOrEmpty()) {
            listOf(Illnesses.NONE)
        } else {
            illnessesFromServer!!.map { Illnesses.findByServerId(it) }
        }
    }

    override val goal: IGoal?
        get() {
        return goalType?.let {
            // A null or non-positive deadline gives no date string; otherwise the epoch
            // milliseconds are formatted with the server date format.
            val date = if (deadline == null || deadline!! <= 0) {
                null
            } else {
                val d = Date()
                d.time = deadline!!
                TimeUtils.SERVER_DATE_FORMAT.format(d)
            }
            // The whole getter returns null when goalType is null.
            return Goal(goalType!!, targetWeight, date, initialWeight)
        }
    }

    /**
     * британский рост хранится как "футы,дюймы"
     * делим значение на два, первое - футы, второе - дюймы
     */
    override val britishHeight: Pair<String, String>?
        get() {
        return heightBrit?.let {
            // Returns null in the metric system or when the stored British height is empty.
            if (isMetricSystem || it.isNullOrEmpty()) {
                return null
            } else {
                // For example, "5,11" gives ("5", "11") and "6" gives ("6", "0"); any text after a
                // second comma is dropped.
                return if (it.contains(",")) {
                    val res = it.split(",")
                    Pair(res[0], res[1])
                } else {
                    Pair(it, "0")
                }
            }
        } ?: run {
            return null
        }
    }

    /**
     * Resets the profile to its empty state, but goalType becomes WEIGHT rather than null, so goal
     * still returns a Goal afterwards. measurementSystem becomes null while isMetricSystem stays
     * true.
     */
    override fun clear() {
        name = null
        age = null
        gender = null
        height = null
        heightMetric = null
        heightBrit = null
        weightMetric = null
        weightBrit = null
        weight = null
        isMetricSystem = true
        avatarUrl = null
        measurementSystem = null
        hasValidSubscription = false
        isOnboardingFinished = false
        goalType = GoalType.WEIGHT
        targetWeight = null
        initialWeight = null
        deadline = null
        illnesses = null
        workoutHours = null
    }
}
