/*
 * Links the phone to a TV by a scanned QR code and points the user to TV store apps, reporting
 * every outcome through one-shot LiveEvents the view observes. On creation it fetches the store
 * URLs in the background, but only when online. The four store methods read those URLs and fall
 * back to a per-Platform "soon" notice when a URL is missing. sendQrCode and onClose use
 * startedFromOutside to choose between opening the main screen and just finishing.
 */
package com.rallelio.workout.ui.connecttv

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.response.TvAppUrls
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.utils.interfaces.INetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConnectTvViewModel(
    private val network: IWorkoutNetwork,
    private val networkUtils: INetworkUtils,
    private val prefs: IPrefs
) : ViewModel() {

    /**
     * The caller sets this before sendQrCode or onClose; true opens the main screen, false only
     * finishes.
     */
    var startedFromOutside = false
    /**
     * Stays null until the init fetch returns, and stays null if the device was offline at
     * creation, so the store methods then show the soon notice.
     */
    private var tvAppUrls: TvAppUrls? = null

    val startMainScreenEvent: LiveEvent<Any> = LiveEvent()
    val openUrlEvent: LiveEvent<String> = LiveEvent()
    val showSoonNotificationEvent: LiveEvent<Platform> = LiveEvent()
    val openScanQrCodeEvent: LiveEvent<Any> = LiveEvent()
    val cannotLinkTvErrorEvent: LiveEvent<Any> = LiveEvent()
    val finishEvent: LiveEvent<Any> = LiveEvent()
    val closeQrScanner: LiveEvent<Any> = LiveEvent()
    val noInternetErrorEvent: LiveEvent<Any> = LiveEvent()

    init {
        if (networkUtils.isConnected()) {
            viewModelScope.launch {
                // The result is assigned back on viewModelScope's main dispatcher once the IO call
                // returns.
                tvAppUrls = withContext(Dispatchers.IO) { network.getMarketUrls(prefs.uid) }
            }
        }
    }

    fun sendQrCode(qrCode: String) {
        if (networkUtils.isConnected()) {
            viewModelScope.launch {
                // A missing parameter, a parse error or any exception from connectDevice all yield
                // false, which is reported as cannotLinkTvErrorEvent.
                val result = withContext(Dispatchers.IO) {
                    // The scanned QR code carries the TV's id in its "device" query parameter
                    runCatching {
                        Uri.parse(qrCode).getQueryParameter("device")?.let {
                            network.connectDevice(prefs.uid, it)
                        } ?: false
                    }.getOrDefault(false)
                }
                if (result) {
                    if (startedFromOutside) {
                        startMainScreenEvent.value = true
                    } else {
                        finishEvent.value = true
                    }
                } else {
                    cannotLinkTvErrorEvent.value = true
                }
            }
        } else {
            // The offline check runs first, so no parse or request is attempted.
            noInternetErrorEvent.value = true
        }
    }

    fun onClose() {
        if (startedFromOutside) {
            startMainScreenEvent.value = true
        } else {
            finishEvent.value = true
        }
    }

    fun closeQrScannerScreen() {
        closeQrScanner.value = true
    }

    fun openScanQr() {
        openScanQrCodeEvent.value = true
    }

    /**
     * For example, with a null rokuStoreUrl nothing is opened and ROKU_TV is posted instead.
     */
    fun getRokuTvApp() {
        tvAppUrls?.rokuStoreUrl?.let {
            openUrlEvent.value = it
        } ?: run {
            showSoonNotificationEvent.value = Platform.ROKU_TV
        }
    }

    fun getAppleTvApp() {
        tvAppUrls?.tvOSStoreUrl?.let {
            openUrlEvent.value = it
        } ?: kotlin.run {
            showSoonNotificationEvent.value = Platform.APPLE_TV
        }
    }

    fun getAmazonTvApp() {
        tvAppUrls?.amazonFireStoreUrl?.let {
            openUrlEvent.value = it
        } ?: kotlin.run {
            showSoonNotificationEvent.value = Platform.AMAZON_FIRE
        }
    }

    fun getAndroidTv() {
        tvAppUrls?.androidTVStoreUrl?.let {
            openUrlEvent.value = it
        } ?: kotlin.run {
            showSoonNotificationEvent.value = Platform.ANDROID_TV
        }
    }
}
