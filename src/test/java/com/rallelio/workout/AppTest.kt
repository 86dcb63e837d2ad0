/*
 * Checks that the app starts under AppTestBase and that Koin can build an AuthViewModel.
 */
package com.rallelio.workout

import com.rallelio.workout.ui.auth.AuthViewModel
import org.junit.Assert.assertNotNull
import org.junit.Test

class AppTest : AppTestBase() {

    @Test
    fun appStartsWithEveryModule() {
        assertNotNull(app)
        assertNotNull(koin<AuthViewModel>())
    }
}
