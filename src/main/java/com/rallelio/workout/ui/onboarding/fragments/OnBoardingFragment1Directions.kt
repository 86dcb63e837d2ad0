/*
 * Returns argument-free NavDirections for the navigation action from onboarding fragment 1 to
 * fragment 2, for passing to a NavController.
 */
package com.rallelio.workout.ui.onboarding.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.rallelio.workout.R

/**
 * The private constructor prevents instances, so callers use only the companion function.
 */
public class OnBoardingFragment1Directions private constructor() {
  public companion object {
    public fun actionOnBoardingFragment1ToOnBoardingFragment2(): NavDirections =
        ActionOnlyNavDirections(R.id.action_onBoardingFragment1_to_onBoardingFragment2)
  }
}
