package com.rallelio.workout

import android.os.Build
import com.rallelio.workout.ui.achievements.AchievementsViewModel
import com.rallelio.workout.ui.addweight.AddWeightViewModel
import com.rallelio.workout.ui.auth.AuthViewModel
import com.rallelio.workout.ui.breath.BreathPracticeViewModel
import com.rallelio.workout.ui.challenges.ChallengesViewModel
import com.rallelio.workout.ui.connecttv.ConnectTvViewModel
import com.rallelio.workout.ui.main.MainViewModel
import com.rallelio.workout.ui.main.home.HomeViewModel
import com.rallelio.workout.ui.onboarding.OnboardingViewModel
import com.rallelio.workout.ui.settings.SettingsViewModel
import com.rallelio.workout.ui.splash.SplashViewModel
import com.rallelio.workout.ui.usergoals.edit.EditUserGoalsViewModel
import com.rallelio.workout.ui.usergoals.goal.UserGoalsViewModel
import com.rallelio.workout.ui.userprofile.UserProfileViewModel
import com.rallelio.workout.ui.weightstat.UserWeightDetailsViewModel
import com.rallelio.workout.ui.workout.WorkoutLogicViewModel
import com.rallelio.workout.ui.workout.heartrate.HeartRateViewModel
import com.rallelio.workout.ui.workout.training.WorkoutTrainingViewModel
import com.rallelio.workout.ui.workout.video.WorkoutVideoViewModel

import org.koin.android.viewmodel.dsl.viewModel
import org.koin.core.module.Module

// Declares every screen's view model as a Koin view model factory.
class AppViewModelModules(private val app: App) : (Module) -> Unit {
    /**
     * Koin calls this with the module being built. Each block below runs only when a new view
     * model instance is created, so a missing dependency surfaces when that screen opens, not at
     * startup.
     */
    override fun invoke(module: Module) {
        module.viewModel {
            // The App instance itself is passed as showRateDialog, so App must keep matching that
            // parameter's type.
            SplashViewModel(
                repository = get(),
                setDataSource = get(),
                analytics = get(),
                showRateDialog = app
            )
        }

        module.viewModel {
            // Each get() takes its type from the named parameter it fills, so argument order does
            // not matter. Two parameters of the same type resolve the same definition.
            AuthViewModel(
                repository = get(),
                authDataSource = get(),
                analytics = get()
            )
        }

        module.viewModel {
            OnboardingViewModel(
                repository = get(),
                setDataSource = get(),
                analytics = get()
            )
        }

        module.viewModel {
            ConnectTvViewModel(deviceInfoDataSource = get())
        }

        module.viewModel {
            HomeViewModel(
                repository = get(),
                sessionDataSource = get(),
                setDataSource = get(),
                workoutsDataSource = get(),
                analytics = get()
            )
        }

        module.viewModel {
            MainViewModel(
                repository = get(),
                sessionDataSource = get()
            )
        }

        module.viewModel {
            SettingsViewModel(
                authDataSource = get(),
                repository = get(),
                setDataSource = get(),
                workoutsDataSource = get(),
                sessionDataSource = get(),
                analytics = get()
            )
        }

        module.viewModel {
            UserProfileViewModel(
                repository = get(),
                sessionDataSource = get(),
                workoutsDataSource = get(),
                setDataSource = get(),
                analytics = get()
            )
        }

        module.viewModel {
            WorkoutTrainingViewModel(
                repository = get(),
                setDataSource = get(),
                analytics = get()
            )
        }

        module.viewModel {
            HeartRateViewModel(
                connectedServiceDataSource = get(),
                bluetoothHeartRateDataSource = get(),
                analytics = get()
            )
        }

        module.viewModel {
            WorkoutVideoViewModel(
                repository = get(),
                setDataSource = get(),
                analytics = get()
            )
        }

        module.viewModel {
            // get() for the heart-rate source is evaluated only on API 21 (Lollipop) and above.
            // Older devices pass null, so no heart-rate definition is looked up there and the view
            // model must cope without one.
            WorkoutLogicViewModel(
                workoutLogicHandlerDataSource = get(),
                repository = get(),
                setDataSource = get(),
                analytics = get(),
                heartRateDataSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) get() else null,
                connectedTvDataSource = get()
            )
        }

        module.viewModel {
            AddWeightViewModel(
                repository = get(),
                analytics = get()
            )
        }

        module.viewModel {
            UserGoalsViewModel(
                repository = get(),
                analytics = get()
            )
        }

        module.viewModel {
            EditUserGoalsViewModel(
                repository = get(),
                healthKitDataSource = get(),
                usersDataSource = get(),
                analytics = get()
            )
        }

        module.viewModel {
            // Firebase database and auth are injected directly, so both must be registered in the
            // Koin graph alongside the data sources.
            BreathPracticeViewModel(
                firebaseDatabase = get(),
                firebaseAuth = get(),
                analytics = get(),
                setDataSource = get(),
                sessionDataSource = get()
            )
        }

        module.viewModel {
            UserWeightDetailsViewModel(
                workoutsDataSource = get()
            )
        }

        module.viewModel {
            ChallengesViewModel(
                usersDataSource = get(),
                analytics = get()
            )
        }

        module.viewModel {
            AchievementsViewModel(
                workoutsDataSource = get(),
                usersDataSource = get(),
                analytics = get()
            )
        }
    }
}
