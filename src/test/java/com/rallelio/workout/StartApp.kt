package com.rallelio.workout

import android.app.Activity
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The README's start: the launcher activity as a phone starts it, in Robolectric, against the
 * replacement server; it prints each screen the app opens and the welcome page's text.
 */
class StartApp : AppTestBase() {

    @Test
    fun start() {
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        while (intent != null) {
            println("Screen: ${intent.component?.className}")
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(type, intent).setup().get()
            passTime(Duration.ofSeconds(2))
            intent = nextStarted(screen)
        }
        screen?.window?.decorView?.let { println("It shows: " + texts(it).joinToString(" | ")) }
    }

    private fun texts(view: android.view.View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() && view.isShown }
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
