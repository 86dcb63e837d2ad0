/*
 * Renders one welcome page whose title, message and background image come from the
 * WelcomeScreensList entry stored in its arguments.
 */
package com.rallelio.workout.ui.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.rallelio.workout.R
import kotlinx.android.synthetic.main.welcome_fragment.*

class WelcomeFragment : Fragment() {

    companion object {
        const val SCREEN_KEY = "SCREEN_KEY"
        /**
         * The screen is put in arguments rather than a field, so it survives when the fragment is
         * recreated.
         */
        fun newInstance(welcomeScreen: WelcomeScreensList) =
            WelcomeFragment()
                .apply {
                    arguments = Bundle().apply {
                        putSerializable(SCREEN_KEY, welcomeScreen)
                    }
                }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.welcome_fragment, container, false)

    // With no arguments, or no entry under SCREEN_KEY, the views keep whatever the layout defines.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (arguments?.getSerializable(SCREEN_KEY) as WelcomeScreensList?)?.let { screen ->
            welcomeTitle.setText(screen.titleResId)
            welcomeMessage.setText(screen.messageResId)
            bgImage.setImageResource(screen.bgImageId)
        }
    }

}
