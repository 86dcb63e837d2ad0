/*
 * Binds six buttons of fragment_connect_tv to calls on ConnectTvViewModel. The fragment keeps no
 * state and does no navigation of its own; each tap only calls the view model.
 */
package com.rallelio.workout.ui.connecttv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.rallelio.workout.R
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * The start of the connect-TV graph: the TV apps' store links, the QR scan and close. Its view
 * model is the activity's, which acts on the events.
 */
class ConnectTvFragment : Fragment() {

    /**
     * Koin's sharedViewModel resolves the host activity's instance, not one per fragment, so the
     * view model outlives this fragment's view.
     */
    private val viewModel: ConnectTvViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_connect_tv, container, false)

    /**
     * Listeners are set once the view exists. Each id must be in fragment_connect_tv; otherwise
     * findViewById yields null and the call to setOnClickListener fails.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MaterialButton>(R.id.appleTvButton).setOnClickListener { viewModel.getAppleTvApp() }
        view.findViewById<MaterialButton>(R.id.androidTvButton).setOnClickListener { viewModel.getAndroidTv() }
        view.findViewById<MaterialButton>(R.id.rokuTvButton).setOnClickListener { viewModel.getRokuTvApp() }
        view.findViewById<MaterialButton>(R.id.amazonTvButton).setOnClickListener { viewModel.getAmazonTvApp() }
        view.findViewById<MaterialButton>(R.id.scanQrButton).setOnClickListener { viewModel.openScanQr() }
        view.findViewById<MaterialButton>(R.id.closeButton).setOnClickListener { viewModel.onClose() }
    }
}
