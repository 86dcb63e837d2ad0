/*
 * Creates a MainViewModel as a Koin definition function that takes a scope and definition
 * parameters.
 */
package com.rallelio.workout

import com.rallelio.workout.ui.main.MainViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MainViewModelDefinition : Function2<Scope, DefinitionParameters, MainViewModel> {
    /**
     * Each get() takes its type from the matching constructor parameter, and the definition
     * parameters go unused.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = MainViewModel(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}
