/*
 * Builds the app's dependency graph with Koin and starts it when the process is created, then
 * initializes the Facebook SDK and analytics. The Koin modules declare singletons for auth,
 * preferences, user profile, workout logic, network and analytics. WorkoutLogic takes its network
 * dependencies from the separate network module, which works because all three modules are loaded
 * together. After startup, foreground and background transitions for the whole process are passed
 * to the IApplicationHelper singleton. Koin must be started before any get() call here, including
 * the calls in the lifecycle callbacks.
 */
package com.rallelio.workout

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.rallelio.workout.analytics.RallelioAnalytics
import com.rallelio.workout.analytics.IAnalytics
import com.rallelio.workout.logic.IWorkoutLogic
import com.rallelio.workout.logic.WorkoutLogic
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.impl.WorkoutNetworkImpl
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.prefs.Prefs
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.projectmodel.user.UserProfile
import com.rallelio.workout.ui.auth.impl.FacebookAuthImpl
import com.rallelio.workout.ui.auth.impl.GoogleAuthImpl
import com.rallelio.workout.ui.auth.interfaces.IFacebookAuth
import com.rallelio.workout.ui.auth.interfaces.IGoogleAuth
import com.rallelio.workout.utils.NetworkUtilsImpl
import com.rallelio.workout.utils.impl.ApplicationHelper
import com.rallelio.workout.utils.interfaces.IApplicationHelper
import com.rallelio.workout.utils.interfaces.INetworkUtils
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.dsl.module

class App : Application(), LifecycleObserver {

	private val appModules = module {
		single<IGoogleAuth> { GoogleAuthImpl(applicationContext) }
		single<IFacebookAuth> { FacebookAuthImpl() }
		single<IApplicationHelper> { ApplicationHelper() }
		single<IPrefs> { Prefs(applicationContext) }
		single<IUserProfile> { UserProfile() }

		// Each constructor dependency is looked up in the graph the first time IWorkoutLogic is
		// requested, so definitions from the other modules are available by then.
		single<IWorkoutLogic> {
			WorkoutLogic(
				applicationContext,
				get<INetworkUtils>(),
				get<IWorkoutNetwork>(),
				get<IPrefs>()
			)
		}

		single<IAnalytics> {
			RallelioAnalytics(applicationContext)
		}
	}

	private val networkModules = module {
		single<INetworkUtils> { NetworkUtilsImpl(applicationContext) }
		single<IWorkoutNetwork> {
			WorkoutNetworkImpl(get())
		}
	}

	private val viewModelModules = module {
		loadViewModelModules()
	}

	override fun onCreate() {
		super.onCreate()

		startKoin {
			androidLogger()
			androidContext(this@App)

			modules(
				listOf(appModules, networkModules, viewModelModules)
			)
		}

		// Observing the process lifecycle makes ON_START and ON_STOP fire for the app as a whole
		// rather than once for each activity.
		ProcessLifecycleOwner.get().lifecycle.addObserver(this)

		FacebookSdk.sdkInitialize(applicationContext)
		AppEventsLogger.activateApp(this)

		// Resolving IAnalytics here creates the singleton at startup, just before its init call.
		get<IAnalytics>().init(this)
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	private fun onAppBackgrounded() {
		val appHelper = get<IApplicationHelper>()
		appHelper.onAppBackgrounded()
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	private fun onAppForegrounded() {
		val appHelper = get<IApplicationHelper>()
		appHelper.onAppForegrounded()
	}
}
