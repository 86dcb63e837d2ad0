/*
 * Creates an AuthViewModel as a Koin definition function that takes a scope and definition
 * parameters.
 */
package com.rallelio.workout

import com.rallelio.workout.ui.auth.AuthViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AuthViewModelDefinition : Function2<Scope, DefinitionParameters, AuthViewModel> {
    /**
     * Each of the four arguments is resolved from the scope by its inferred type, and the
     * definition parameters are never read.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = AuthViewModel(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}
