/*
 * Creates a SettingsViewModel as a Koin definition function that takes a scope and definition
 * parameters.
 */
package com.rallelio.workout

import com.rallelio.workout.ui.settings.SettingsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SettingsViewModelDefinition : Function2<Scope, DefinitionParameters, SettingsViewModel> {
    /**
     * The four arguments are resolved from the scope by their inferred types, and the definition
     * parameters are not read.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = SettingsViewModel(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}
