/*
 * Gender codes 1 and 2; findByServerId maps any unknown code, such as 0, to MALE.
 */
package com.rallelio.workout.projectmodel.enums

enum class Gender(val serverValue: Int) {
    MALE(1), FEMALE(2);

    companion object {
        fun findByServerId(toFindServerValue: Int) =
                Gender.values().find { it.serverValue == toFindServerValue } ?: MALE
    }
}
