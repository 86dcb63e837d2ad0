/*
 * Creates a HomeViewModel as a Koin definition function, taking all six constructor arguments from
 * the scope.
 */
package com.rallelio.workout

import com.rallelio.workout.ui.main.home.HomeViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HomeViewModelDefinition : Function2<Scope, DefinitionParameters, HomeViewModel> {
    /**
     * The definition parameters are ignored, so a caller cannot pass values into this view model
     * through them.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = HomeViewModel(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}
