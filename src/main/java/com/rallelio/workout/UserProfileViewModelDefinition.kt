/*
 * Creates a UserProfileViewModel as a Koin definition function that takes a scope and definition
 * parameters.
 */
package com.rallelio.workout

import com.rallelio.workout.ui.userprofile.UserProfileViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object UserProfileViewModelDefinition : Function2<Scope, DefinitionParameters, UserProfileViewModel> {
    /**
     * The four arguments are resolved from the scope by type, left to right in constructor order,
     * and the definition parameters are ignored.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = UserProfileViewModel(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}
