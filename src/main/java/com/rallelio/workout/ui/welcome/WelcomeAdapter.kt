/*
 * Supplies ViewPager2 with one page per WelcomeScreensList entry, in declaration order, plus a
 * final sign-in page. With four pages, position 3 yields AuthFragment.
 */
package com.rallelio.workout.ui.welcome

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.rallelio.workout.ui.auth.AuthFragment

class WelcomeAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    override fun getItemCount(): Int {
        return WelcomeScreensList.values().size + 1
    }

    override fun createFragment(position: Int): Fragment {
        if(position == itemCount - 1)
            return AuthFragment.newInstance()

        val welcomeScreen = WelcomeScreensList.values()[position]
        return WelcomeFragment.newInstance(welcomeScreen)
    }
}
