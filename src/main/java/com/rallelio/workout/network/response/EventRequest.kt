/*
 * Body for a training event. Both secondary constructors take the event name from
 * SendEvent.serverName, and pulseValue stays null unless it is passed.
 */
package com.rallelio.workout.network.response

import com.google.gson.annotations.Expose
import com.rallelio.workout.logic.SendEvent

class EventRequest(@Expose val event: String, @Expose val pulseValue: Int? = null) {
    constructor(sendEvent: SendEvent) : this(sendEvent.serverName)
    constructor(sendEvent: SendEvent, pulseValue: Int) : this(sendEvent.serverName, pulseValue)
}
