package com.rallelio.workout.logic

/**
 * The server names each value by its enum name, in the status, type, event and action strings.
 */
enum class WorkoutStatusType {
    NOT_INITIALIZED, READY, IN_PROGRESS, SCHEDULED, LOCKED, VIDEO_ERROR;

    companion object {
        /**
         * An unknown or missing status counts as not initialized.
         */
        fun find(status: String?) = values().find { it.name == status } ?: NOT_INITIALIZED
    }
}

enum class WorkoutType {
    POWER, WEIGHT, YOGA;

    companion object {
        fun find(type: String?) = values().find { it.name == type }
    }
}

/**
 * Events the app sends to the server.
 */
enum class SendEvent(val serverName: String) {
    START_TRAINING("START_TRAINING"),
    LEAVE_TRAINING("LEAVE_TRAINING"),
    PULSE_MEASUREMENT("PULSE_MEASUREMENT"),
    DELAY_TRAINING("DELAY_TRAINING")
}

/**
 * Action types the server sends; find gives null for a type the app doesn't know.
 */
enum class ServerEvent {
    EXERCISE, GOOD_BYE, RECOVER, REST, COOLDOWN, PULSE_MEASUREMENT, FINISHED;

    companion object {
        fun find(type: String) = values().find { it.name == type }
    }
}
