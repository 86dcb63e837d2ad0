/*
 * Creates an OnboardingViewModel as a Koin definition function that takes a scope and definition
 * parameters.
 */
package com.rallelio.workout

import com.rallelio.workout.ui.onboarding.OnboardingViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OnboardingViewModelDefinition : Function2<Scope, DefinitionParameters, OnboardingViewModel> {
    /**
     * All five arguments are looked up by type in the scope, and get() throws when any one of them
     * is unbound.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = OnboardingViewModel(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}
