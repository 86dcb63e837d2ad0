/*
 * On creating the view, sets up a single decode on the DecoratedBarcodeView. The camera follows
 * the fragment's resume and pause, and close goes to the shared view model.
 */
package com.rallelio.workout.ui.connecttv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.rallelio.workout.R
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Scans the TV's QR code with the camera and hands the decoded text to the view model.
 */
class ScanQrCodeFragment : Fragment() {

    /**
     * The same activity-scoped view model as the other connect-TV screens, so the scanned text
     * reaches the activity's instance.
     */
    private val viewModel: ConnectTvViewModel by sharedViewModel()

    /**
     * Where the scanner delivers a decoded code.
     */
    val barcodeCallback = BarcodeCallback { result -> viewModel.sendQrCode(result.text) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_scan_qr_code, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // decodeSingle reports only the first code it reads and then stops decoding, so a second
        // scan needs another decodeSingle.
        view.findViewById<DecoratedBarcodeView>(R.id.barcodeView).decodeSingle(barcodeCallback)
        view.findViewById<MaterialButton>(R.id.closeButton).setOnClickListener { viewModel.closeQrScannerScreen() }
    }

    override fun onResume() {
        super.onResume()
        // requireView can't throw here, because onResume and onPause fall between onViewCreated
        // and onDestroyView. The camera runs only while the fragment is resumed.
        requireView().findViewById<DecoratedBarcodeView>(R.id.barcodeView).resume()
    }

    override fun onPause() {
        super.onPause()
        // Pausing releases the camera while the fragment is not in front.
        requireView().findViewById<DecoratedBarcodeView>(R.id.barcodeView).pause()
    }
}
