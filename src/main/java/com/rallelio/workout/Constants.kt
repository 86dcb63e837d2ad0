/*
 * Holds fixed link and contact strings and range checks for entered weight, height and age. Each
 * weight or height check parses the raw text, returns false if parsing throws, then compares the
 * number with private bounds.
 */
package com.rallelio.workout

object Constants {
    const val TERMS_URL = "https://fitness.example/terms"
    const val PRIVACY_URL = "https://fitness.example/privacy"
    const val SHARE_URL = "https://fitness.example/"
    const val SHARE_CHALLENGE_URL = "https://fitness.example/challenges/"

    const val CONTACT_EMAIL = "inbox@fitness.example"

    private const val minAge = 16

    private const val minWeightMetric = 40.0
    private const val maxWeightMetric = 150.0

    private const val minHeightMetric = 100
    private const val maxHeightMetric = 220

    private const val minWeightBritish = 88.0
    private const val maxWeightBritish = 330.0

    private const val minHeightBritishF = 3
    private const val minHeightBritishI = 2

    private const val maxHeightBritishF = 7
    private const val maxHeightBritishI = 2

    fun isMetricWeightValid(weightEntered: String): Boolean {
        val weightNum: Double
        try {
            weightNum = weightEntered.toDouble()
        } catch (t: Throwable) {
            return false
        }

        // Both bounds are exclusive: 40.0 and 150.0 fail, while 40.5 passes.
        return !(weightNum <= minWeightMetric || weightNum >= maxWeightMetric)
    }

    fun isMetricHeightValid(heightEntered: String): Boolean {
        val heightNum: Int
        try {
            heightNum = heightEntered.toInt()
        } catch (t: Throwable) {
            return false
        }

        // Both bounds are exclusive: 100 and 220 fail, while 101 passes.
        return !(heightNum <= minHeightMetric || heightNum >= maxHeightMetric)
    }

    fun isBritishWeightValid(weightEntered: String): Boolean {
        val weightNum: Double
        try {
            weightNum = weightEntered.toDouble()
        } catch (t: Throwable) {
            return false
        }

        // Both bounds are exclusive: 88.0 and 330.0 fail, while 88.5 passes.
        return !(weightNum <= minWeightBritish || weightNum >= maxWeightBritish)
    }

    fun isBritishHeightValid(heightEnteredFeet: String, heightEnteredInches: String): Boolean {
        val heightNumFeet: Int
        val heightNumInches: Int
        try {
            heightNumFeet = heightEnteredFeet.toInt()
            heightNumInches = heightEnteredInches.toInt()
        } catch (t: Throwable) {
            return false
        }

        // Feet and inches are compared as a pair. For example, 3 ft 2 in and 7 ft 2 in fail, while
        // 3 ft 3 in and 7 ft 1 in pass.
        return if (heightNumFeet < minHeightBritishF) {
            false
        } else if (heightNumFeet == minHeightBritishF && heightNumInches <= minHeightBritishI) {
            false
        } else if (heightNumFeet > maxHeightBritishF) {
            false
        } else heightNumFeet != maxHeightBritishF || heightNumInches < maxHeightBritishI
    }

    fun isAgeValid(age: Int): Boolean {
        // The lower bound is inclusive, so age 16 passes, and there is no upper limit.
        return age >= minAge
    }
}
