package com.rallelio.workout

import org.robolectric.RuntimeEnvironment
import com.rallelio.workout.ui.auth.AuthViewModel
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun appStartsWithEveryModule() {
        val app = RuntimeEnvironment.getApplication()
        assertNotNull(app)
        assertNotNull(GlobalContext.get().koin.get<AuthViewModel>())
    }
}
