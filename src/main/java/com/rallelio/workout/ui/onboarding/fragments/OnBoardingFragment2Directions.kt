/*
 * Returns argument-free NavDirections for the navigation action from onboarding fragment 2 to
 * fragment 3, for passing to a NavController.
 */
package com.rallelio.workout.ui.onboarding.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.rallelio.workout.R

public class OnBoardingFragment2Directions private constructor() {
  public companion object {
    /**
     * Each call builds a new object that carries only the action id, with no arguments.
     */
    public fun actionOnBoardingFragment2ToOnBoardingFragment3(): NavDirections =
        ActionOnlyNavDirections(R.id.action_onBoardingFragment2_to_onBoardingFragment3)
  }
}
