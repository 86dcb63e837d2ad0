/*
 * Runs the paywall screen. It builds a GPlayBillingDelegate, which loads product details, reports
 * purchase changes and calls back into this activity for UI updates and server receipt checks.
 * Loaded products are shown in a BillingFragment. Errors appear either as an indefinite Snackbar
 * or as a BillingErrorFragment. A verified purchase is logged to analytics and opens the main
 * screen. When the server answers 203, verification is retried every 10 seconds until a count
 * limit is reached, tracked by isOnVerification and verificationAttempt. All coroutines run in
 * uiScope, whose SupervisorJob is cancelled in onDestroy, so pending retries end with the
 * activity.
 */
package com.rallelio.workout.ui.billing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.material.snackbar.Snackbar
import com.rallelio.workout.R
import com.rallelio.workout.analytics.IAnalytics
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.request.VerifyPaymentRequest
import com.rallelio.workout.prefs.Prefs
import com.rallelio.workout.ui.billing.core.BillingConstants
import com.rallelio.workout.ui.billing.core.GPlayBillingDelegate
import com.rallelio.workout.ui.billing.core.IBillingProviderDelegate
import com.rallelio.workout.ui.billing.core.OnReceiptVerifyListener
import com.rallelio.workout.ui.billing.core.SkuData
import com.rallelio.workout.ui.connecttv.ConnectTvActivity
import com.rallelio.workout.ui.main.MainActivity
import com.rallelio.workout.utils.L
import com.rallelio.workout.utils.interfaces.INetworkUtils

import kotlinx.android.synthetic.main.activity_billing.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.android.ext.android.inject

class BillingActivity : AppCompatActivity(), GPlayBillingDelegate.OnBillingHandler, IBillingProviderDelegate {
    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, BillingActivity::class.java))
        }
    }

    /**
     * Every use goes through ?. calls, so while this is null, delegate-driven loading,
     * verification and subscription checks are skipped without error.
     */
    private var gPlayBillingDelegate: GPlayBillingDelegate? = null

    override fun getGPlayBillingDelegate() = gPlayBillingDelegate

    override fun setGPlayBillingDelegate(gPlayBillingDelegate: GPlayBillingDelegate?) {
        this.gPlayBillingDelegate = gPlayBillingDelegate
    }

    /**
     * Set by the first 203 answer and not reset here. After that, onResume stops resuming the
     * delegate, so returning to the screen does not restart the flow while retries run.
     */
    private var isOnVerification = false
    /**
     * Counts scheduled retries. With maxVerificationCount 12 and a 10_000 ms delay, retrying lasts
     * about 120 seconds before the final error.
     */
    private var verificationAttempt = 0

    private val networkUtils: INetworkUtils by inject()

    internal val webApi: IWorkoutNetwork by inject()
    private val viewModelJob = SupervisorJob()
    /**
     * Runs on the main thread by default. The SupervisorJob keeps one failed child from cancelling
     * the others, and cancelling it stops every launch made here.
     */
    private val uiScope: CoroutineScope = CoroutineScope(Dispatchers.Main + viewModelJob)
    private val maxVerificationCount = 12
    private val purchaseVerificationDelay = 10_000L

    private val analytics: IAnalytics by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)
        showLoading()
        // Created after setContentView and showLoading, so the progressBar exists when delegate
        // callbacks hide it.
        gPlayBillingDelegate = GPlayBillingDelegate(this, this)
    }

    override fun onDestroy() {
        // The delegate is shut down before the job is cancelled, then the superclass finishes
        // teardown.
        gPlayBillingDelegate?.onDestroy()
        viewModelJob.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // When offline, the delegate is not resumed at all and only the error is shown.
        if (networkUtils.isConnected()) {
            if (!isOnVerification) {
                gPlayBillingDelegate?.onResume()
            }
        } else {
            showBillingError(getString(R.string.no_internet_connection))
        }
    }

    private fun showBillingError(message: String) {
        hideLoading()
        // LENGTH_INDEFINITE keeps the message on screen until it is dismissed; it is attached to
        // the mainContent view.
        Snackbar.make(findViewById<FrameLayout>(R.id.mainContent), message, Snackbar.LENGTH_INDEFINITE).show()
    }

    private fun showLoading() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        progressBar.visibility = View.GONE
    }

    private fun addPurchaseFragment(skuList: ArrayList<SkuData>) {
        uiScope.launch(Dispatchers.Main) {
            // The tag check keeps a single BillingFragment, so a repeated onSkuDetailsLoaded adds
            // no duplicate. commitAllowingStateLoss lets the commit run after state saving, and
            // any failure is only logged.
            val fragmentWelcome = supportFragmentManager.findFragmentByTag("BillingFragment")
            if (fragmentWelcome == null) {
                val billingInfoFragment = BillingFragment.newInstance(skuList)
                try {
                    supportFragmentManager
                            .beginTransaction()
                            .add(R.id.fragmentContainer, billingInfoFragment, "BillingFragment")
                            .commitAllowingStateLoss()
                } catch (t: Throwable) {
                    L.e(t)
                }
            }
        }
    }

    private fun showErrorFragment(title: String, text: String, showProgress: Boolean = false) {
        uiScope.launch(Dispatchers.Main) {
            // The first error adds the fragment. Later ones replace the existing fragment so the
            // newest title and text are shown; showProgress true is used for the retry message.
            var fragmentPurchase = supportFragmentManager.findFragmentByTag("BillingErrorFragment")
            val billingErrorFragment = BillingErrorFragment.newInstance(title, text, showProgress)

            if (fragmentPurchase == null) {
                try {
                    supportFragmentManager.beginTransaction()
                            .add(R.id.fragmentContainer, billingErrorFragment, "BillingErrorFragment")
                            .commitAllowingStateLoss()
                } catch (t: Throwable) {
                    L.e(t)
                }
            } else {
                try {
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.fragmentContainer, billingErrorFragment, "BillingErrorFragment")
                            .commitAllowingStateLoss()
                } catch (t: Throwable) {
                    L.e(t)
                }
            }
        }
    }

    override fun onSkuDetailsLoaded(skuDetailsList: ArrayList<SkuData>) {
        hideLoading()
        addPurchaseFragment(skuDetailsList)
    }

    override fun onSkuDetailsLoadingError(responseCode: Int) {
        // Only logs the error; the progress bar stays visible and no message is shown.
        L.e("BillingActivity", "Unsuccessful query for type: ${BillingClient.SkuType.SUBS}. Error code: $responseCode")
    }

    override fun onSkuDetailsEmpty() {
        showBillingError(getString(R.string.error_no_skus))
    }

    override fun showError(errText: String) {
        showBillingError(errText)
    }

    override fun onPurchasesUpdated() {
        uiScope.launch {
            // When any subscription or lifetime purchase is active, nothing happens. Otherwise
            // product details are reloaded, which ends in onSkuDetailsLoaded again.
            if (gPlayBillingDelegate?.isMonthlySubscribed() == true ||
                    gPlayBillingDelegate?.isYearlySubscribed() == true ||
                    gPlayBillingDelegate?.isLifetime() == true) {
            } else {
                gPlayBillingDelegate?.loadSkuDetails()
            }
        }
    }

    override fun onPurchaseVerificationError() {
        showBillingError(getString(R.string.purchase_cannot_be_verified))
    }

    override fun verifyPurchase(purchase: Purchase, onReceiptVerifyListener: OnReceiptVerifyListener) {
        val prefs = Prefs(this)
        uiScope.launch {
            val statusCode: Int = withContext(Dispatchers.IO) {
                // The flag is "0" for the lifetime product and "1" for the others. The request
                // runs on the IO dispatcher.
                val lifetime = if (purchase.sku == "lifetime_no_trial") "0" else "1"
                val req = VerifyPaymentRequest(purchase.purchaseToken, purchase.sku, lifetime)
                webApi.verifyAndSaveAndroidSubscription(prefs.uid, req)
            }
            when {
                // 203 must be checked before the 200..299 range that contains it. For example, 203
                // leads to a retry, 201 to success, and 404 to an error.
                statusCode == 203 -> onReceiptVerifyListener.onVerificationCannotBeConfirmed()
                statusCode in 200..299 -> onReceiptVerifyListener.onVerifiedSuccessful()
                else -> onReceiptVerifyListener.onVerificationError()
            }
        }
    }

    override fun getSubscriptionsSkuList(): List<String> {
        return BillingConstants.subsSkuList
    }

    override fun getInappSkuList(): List<String> {
        return BillingConstants.inAppSkuList
    }

    override val monthlySubsId: String
        get() = "monthly_no_trial"

    override val annualSubsId: String
        get() = "annual_no_trial"

    override fun onPurchaseVerified() {
        gPlayBillingDelegate?.initiatedPurchase?.let {
            try {
                val currency = it.priceCurrencyCode
                // Converts micros to whole units: 4_990_000 micros gives 4.99, which is passed on
                // as a Float. An unlisted product is not tracked.
                val value: Double = it.originalPriceAmountMicros / 1_000_000.toDouble()

                when (it.sku) {
                    "monthly_no_trial" -> analytics.trackMonthlyTrialSubs(value = value.toFloat(), currency = currency)
                    "annual_no_trial" -> analytics.trackAnnualTrialSubs(value = value.toFloat(), currency = currency)
                    "lifetime_no_trial" -> analytics.trackLifetimePurchase(value = value.toFloat(), currency = currency)
                }
            } catch (throwable: Throwable) {
                L.e(throwable)
            }
        }
        // Runs even if tracking threw, since the try only wraps analytics.
        startNextScreen()
        finish()
    }

    private fun startDelayVerification(purchase: Purchase) {
        uiScope.launch(Dispatchers.Main) {
            // The wait is cancelled along with uiScope, so no verification fires after onDestroy.
            delay(purchaseVerificationDelay)
            gPlayBillingDelegate?.verifyPurchase(purchase)
        }
    }

    override fun onVerificationCannotBeConfirmed(purchase: Purchase) {
        // Only the first 203 hides loading and shows the progress-style error fragment.
        if (!isOnVerification) {
            isOnVerification = true
            hideLoading()
            showErrorFragment(getString(R.string.purchase_verification), getString(R.string.trying_to_verify_purchase), true)
        }
        // Attempts 0 to 11 each schedule a retry. When a 203 arrives with the count at 12, the
        // final error replaces the progress fragment and retrying stops.
        if (verificationAttempt >= maxVerificationCount) {
            showErrorFragment(getString(R.string.purchase_verification), getString(R.string.purchase_cannot_be_verified))
        } else {
            verificationAttempt++
            startDelayVerification(purchase)
        }
    }

    private fun startNextScreen() {
        startMainScreen()
    }

    private fun startMainScreen() {
        MainActivity.startActivity(this)
        // Closes the billing screen so Back does not return to it.
        finish()
    }

    private fun startConnectTvActivityScreen() {
        ConnectTvActivity.startActivityOutside(this)
        finish()
    }
}
