/*
 * Trims decimal text to digit limits one character at a time.
 */
package com.rallelio.workout.utils

object StringUtils {
    // Truncates a decimal string to at most maxBeforePoint integer digits and maxDecimal fraction digits.
    fun perfectDecimal(str: String, maxBeforePoint: Int, maxDecimal: Int): String {
        var text = str
        // str must be non-empty, since text[0] is read unchecked.
        if (text[0] == '.') text = "0$text"
        var max = 0
        var decimalCount = 0
        var isDecimalSeen = false
        var result = ""
        var i = 0
        val len: Int = text.length
        // With ("12.3456", 3, 2) the loop keeps 12.34 and returns on the third fraction digit; a
        // point is kept even if maxDecimal is 0.
        while (i < len) {
            val c = text[i]
            if (c != '.' && !isDecimalSeen) {
                max++
                if (max > maxBeforePoint) {
                    return result
                }
            } else if (c == '.') {
                isDecimalSeen = true
            } else {
                decimalCount++
                if (decimalCount > maxDecimal) {
                    return result
                }
            }
            result = "$result$c"
            i++
        }
        return result
    }
}
