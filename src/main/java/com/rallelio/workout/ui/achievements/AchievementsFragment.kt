/*
 * Shows the achievements list and mirrors the view model's state on the view. The loading flag
 * toggles a progress bar, no-internet and error events show short toasts, and each emitted
 * achievements list is appended to the adapter. Observers are bound to the view lifecycle, and
 * update is requested only when there is no saved state.
 */
package com.rallelio.workout.ui.achievements

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.rallelio.workout.R
import org.koin.androidx.viewmodel.ext.android.viewModel

class AchievementsFragment : Fragment() {

    private val viewModel: AchievementsViewModel by viewModel()
    private lateinit var achievementsAdapter: AchievementsAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_achievements, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The progress bar is looked up again on each change and hidden with GONE, so it takes no
        // space.
        viewModel.showLoading.observe(viewLifecycleOwner, Observer { b ->
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                if (b) View.VISIBLE else View.GONE
        })
        viewModel.showNoInternet.observe(viewLifecycleOwner, Observer {
            Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT)
                .show()
        })
        viewModel.showError.observe(viewLifecycleOwner, Observer {
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT)
                .show()
        })

        // This lambda reads achievementsAdapter, which is assigned a few lines below. LiveData
        // calls observers only once the view lifecycle is started, which happens after
        // onViewCreated returns, so the adapter is set by then. Each emitted list is appended
        // through addAll.
        viewModel.achievements.observe(viewLifecycleOwner, Observer { list ->
            achievementsAdapter.addAll(list)
        })

        // Every view gets a new list; a recreated one is filled again from the view model
        achievementsAdapter = AchievementsAdapter()
        requireView().findViewById<RecyclerView>(R.id.achievesRV).adapter =
            achievementsAdapter
        // Loading starts only on first creation, after every observer above is registered.
        if (savedInstanceState == null) {
            viewModel.update()
        }
    }

}
