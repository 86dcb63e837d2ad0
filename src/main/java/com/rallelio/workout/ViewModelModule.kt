/*
 * Adds Koin view-model definitions to a module, so that each listed view model is built on
 * request, with its dependencies resolved from the same Koin graph. Some entries hand over a
 * prebuilt definition object, while others use a lambda that calls the constructor. Two of those
 * lambdas also read values that the caller supplies when requesting the view model.
 */
package com.rallelio.workout

import com.rallelio.workout.ui.achievements.AchievementsViewModel
import com.rallelio.workout.ui.addweight.AddWeightViewModel
import com.rallelio.workout.ui.breath.BreathPracticeViewModel
import com.rallelio.workout.ui.challenges.ChallengesViewModel
import com.rallelio.workout.ui.splash.SplashViewModel
import com.rallelio.workout.ui.usergoals.edit.EditUserGoalsViewModel
import com.rallelio.workout.ui.usergoals.goal.UserGoalsViewModel
import com.rallelio.workout.ui.weightstat.UserWeightDetailsViewModel
import com.rallelio.workout.ui.workout.WorkoutLogicViewModel
import com.rallelio.workout.ui.workout.heartrate.HeartRateViewModel
import com.rallelio.workout.ui.workout.video.WorkoutVideoViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module

/**
 * Registers every view model of the app in the module that App builds for them.
 */
fun Module.loadViewModelModules() {
        // These entries pass an existing definition object instead of a lambda, so how each of
        // these view models is constructed is decided by that object, not here.
        viewModel(definition = AuthViewModelDefinition)
        viewModel(definition = ConnectTvViewModelDefinition)
        viewModel(definition = HomeViewModelDefinition)
        viewModel(definition = MainViewModelDefinition)
        viewModel(definition = OnboardingViewModelDefinition)
        viewModel(definition = SettingsViewModelDefinition)
        viewModel(definition = UserProfileViewModelDefinition)
        viewModel(definition = WorkoutTrainingViewModelDefinition)

        // params holds the values the caller passes when requesting this view model, and params[0]
        // is the first of them; the request fails if no value of the expected type is supplied.
        viewModel { params ->
            HeartRateViewModel(
                action = params[0],
                workoutLogic = get()
            )
        }

        // The caller must supply two values in order: the first becomes action and the second
        // nextAction.
        viewModel { params ->
            WorkoutVideoViewModel(
                action = params[0],
                nextAction = params[1],
                workoutLogic = get()
            )
        }

        viewModel {
            AddWeightViewModel(
                network = get(),
                networkUtils = get(),
                userProfile = get(),
                prefs = get(),
                workoutLogic = get()
            )
        }

        viewModel {
            BreathPracticeViewModel(
                networkUtils = get(),
                workoutNetwork = get(),
                prefs = get()
            )
        }

        viewModel {
            ChallengesViewModel(
                network = get(),
                networkUtils = get(),
                prefs = get()
            )
        }

        viewModel {
            AchievementsViewModel(
                network = get(),
                networkUtils = get(),
                prefs = get()
            )
        }

        // Each unnamed get() resolves by the type of the constructor parameter in the same
        // position, so a change to the constructor changes what is looked up without any edit
        // here.
        viewModel {
            EditUserGoalsViewModel(
                get(),
                get(),
                get(),
                get(),
                get()
            )
        }

        viewModel {
            UserWeightDetailsViewModel(
                get(),
                get(),
                get(),
                get()
            )
        }

        // The context is the one App handed to Koin with androidContext.
        viewModel {
            WorkoutLogicViewModel(
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                androidContext()
            )
        }

        viewModel {
            UserGoalsViewModel(
                get(), get(), get(), get()
            )
        }

        // androidContext() fails if the Koin application was started without a context.
        viewModel {
            SplashViewModel(
                network = get(), networkUtils = get(),
                userProfile = get(), workoutLogic = get(), prefs = get(),
                context = androidContext()
            )
        }
}
