/*
 * Creates a ConnectTvViewModel as a Koin definition function that takes a scope and definition
 * parameters.
 */
package com.rallelio.workout

import com.rallelio.workout.ui.connecttv.ConnectTvViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConnectTvViewModelDefinition : Function2<Scope, DefinitionParameters, ConnectTvViewModel> {
    /**
     * All three arguments come from type lookups in the scope, and get() throws if any of those
     * types has no binding.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ConnectTvViewModel(
        scope.get(),
        scope.get(),
        scope.get()
    )
}
