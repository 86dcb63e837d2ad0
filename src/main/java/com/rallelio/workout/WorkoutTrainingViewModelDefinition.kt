package com.rallelio.workout

import com.rallelio.workout.ui.workout.training.WorkoutTrainingViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Creating this without at least one definition parameter makes component1() fail; the other
 * argument comes from the scope.
 */
internal object WorkoutTrainingViewModelDefinition :
    Function2<Scope, DefinitionParameters, WorkoutTrainingViewModel> {
    // The first definition parameter is the workout action to train.
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = WorkoutTrainingViewModel(
        parameters.component1(),
        scope.get()
    )
}
