/*
 * Plain JUnit tests, without the Robolectric runner, of rules the app keeps elsewhere: the input
 * bounds in Constants, the server-name lookups of the workout enums, how UserProfile merges
 * onboarding, workout and server data, and how TimeUtils.monthsBetween counts months. Each
 * assertion pins one boundary or case.
 */
package com.rallelio.workout

import com.rallelio.workout.logic.ServerEvent
import com.rallelio.workout.logic.WorkoutStatusType
import com.rallelio.workout.logic.WorkoutType
import com.rallelio.workout.network.response.GoalNetw
import com.rallelio.workout.network.response.Onboarding
import com.rallelio.workout.network.response.WorkoutData
import com.rallelio.workout.projectmodel.enums.Gender
import com.rallelio.workout.projectmodel.enums.GoalType
import com.rallelio.workout.projectmodel.enums.Illnesses
import com.rallelio.workout.projectmodel.enums.WorkoutHoursPerWeek
import com.rallelio.workout.projectmodel.user.UserProfile
import com.rallelio.workout.utils.TimeUtils
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {

    @Test
    fun validatorsKeepTheirBounds() {
        // Metric weight passes only strictly between 40 and 150: both bounds fail, 40.1 and 149.9
        // pass, and the non-numeric "x" fails instead of throwing.
        assertEquals(listOf(false, true, true, false, false), listOf("40", "40.1", "149.9", "150", "x").map(Constants::isMetricWeightValid))
        // British weight works the same way: 88 and 330 fail, 88.5 and 329.5 pass, and an empty
        // string fails.
        assertEquals(listOf(false, true, true, false, false), listOf("88", "88.5", "329.5", "330", "").map(Constants::isBritishWeightValid))
        // Metric height: 100 and 220 fail, 101 and 219 pass, and 170.5 fails, so a decimal inside
        // the range is refused.
        assertEquals(listOf(false, true, true, false, false), listOf("100", "101", "219", "220", "170.5").map(Constants::isMetricHeightValid))
        // British height takes feet and inches. 3 ft 2 in fails, 3 ft 3 in and 7 ft 1 in pass, and
        // 7 ft 2 in and 8 ft 0 in fail.
        assertFalse(Constants.isBritishHeightValid("3", "2"))
        assertTrue(Constants.isBritishHeightValid("3", "3"))
        assertTrue(Constants.isBritishHeightValid("7", "1"))
        assertFalse(Constants.isBritishHeightValid("7", "2"))
        assertFalse(Constants.isBritishHeightValid("8", "0"))
        // Age 16 is the first valid value; 15 fails.
        assertEquals(listOf(false, true), listOf(15, 16).map(Constants::isAgeValid))
    }

    @Test
    fun serverNamesFindTheirValues() {
        // Known names map to their constants. For the status, an unknown or null name falls back
        // to NOT_INITIALIZED, while the other two lookups give null.
        assertEquals(WorkoutStatusType.SCHEDULED, WorkoutStatusType.find("SCHEDULED"))
        assertEquals(WorkoutStatusType.NOT_INITIALIZED, WorkoutStatusType.find("SOMETHING"))
        assertEquals(WorkoutStatusType.NOT_INITIALIZED, WorkoutStatusType.find(null))
        assertEquals(WorkoutType.YOGA, WorkoutType.find("YOGA"))
        assertNull(WorkoutType.find(null))
        assertEquals(ServerEvent.GOOD_BYE, ServerEvent.find("GOOD_BYE"))
        assertNull(ServerEvent.find("DANCE"))
    }

    @Test
    fun profileUpdatesFromEachSource() {
        val profile = UserProfile()
        // Onboarding codes its answers as numbers and strings. Gender 2 is FEMALE, and
        // measurementSystem 2 is not metric. Height "5,11" splits into 5 feet and 11 inches. Goal
        // 1 is WEIGHT, illnesses 3 and 4 are DIABETES and DIZZINESS, and workoutHours 3 is
        // THREE_SIX.
        profile.updateProfile(
            Onboarding(gender = 2, measurementSystem = 2, age = 40, height = "5,11", weight = "160",
                goal = GoalNetw(1, "150", "2030-01-01").apply { initialWeight = "160" }, illnesses = listOf(3, 4), workoutHours = 3)
        )
        assertEquals(Gender.FEMALE, profile.gender)
        assertFalse(profile.isMetricSystem)
        assertEquals("5" to "11", profile.britishHeight)
        // With imperial units the weight is read back through weightBrit.
        assertEquals("160", profile.weightBrit)
        assertEquals(GoalType.WEIGHT, profile.goalType)
        assertEquals("150", profile.targetWeight)
        assertEquals(listOf(Illnesses.DIABETES, Illnesses.DIZZINESS), profile.illnesses)
        assertEquals(WorkoutHoursPerWeek.THREE_SIX, profile.workoutHours)

        // Workout data without a goal ends the goal; its weight replaces the profile's.
        profile.updateProfile(WorkoutData(weight = "150"))
        assertNull(profile.goalType)
        assertEquals("150", profile.weight)

        // A profile from the server brings name, units, weight and subscription. It doesn't set a
        // gender, and gender stays FEMALE after the merge.
        val server = UserProfile().apply { name = "Ann"; measurementSystem = 1; weight = "70"; hasValidSubscription = true }
        profile.updateProfile(server)
        assertEquals("Ann", profile.name)
        assertTrue(profile.isMetricSystem)
        // measurementSystem 1 makes the profile metric, so the weight of 70 is read back through
        // weightMetric.
        assertEquals("70", profile.weightMetric)
        assertTrue(profile.hasValidSubscription)
        assertEquals(Gender.FEMALE, profile.gender)
    }

    @Test
    fun monthsBetweenCountsWholeMonths() {
        // Calendar months are counted from 0, so date(2, 15) is the fifteenth of the third month.
        val date = { month: Int, day: Int -> GregorianCalendar(2026, month, day).time }
        // Counting from the first of month 0, the first of month 1 gives 1, and both the 15th and
        // the 31st of month 2 give 2. Days past a month boundary add nothing until the next one.
        assertEquals(listOf(0, 1, 2, 2), listOf(date(0, 1), date(1, 1), date(2, 15), date(2, 31)).map { TimeUtils.monthsBetween(date(0, 1), it) })
        // Swapping the dates doesn't make the result negative: an earlier second date still gives
        // 1.
        assertEquals(1, TimeUtils.monthsBetween(date(1, 1), date(0, 1)))
    }
}
