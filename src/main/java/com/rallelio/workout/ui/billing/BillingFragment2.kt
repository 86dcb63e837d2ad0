/*
 * Shows up to three purchase options (monthly, yearly and lifetime) built from a serialized
 * SkuData list passed in the fragment arguments, and starts a purchase when an option is tapped.
 * Calls must come in order: newInstance stores the list, onAttach captures the host as
 * IBillingProviderDelegate, then onViewCreated reads the list, hides options with no matching sku,
 * fills in prices and wires the buttons. Each click goes to the delegate's GPlay billing delegate
 * with the product id and its type.
 */
package com.rallelio.workout.ui.billing

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.rallelio.workout.R
import com.rallelio.workout.ui.billing.core.BillingConstants
import com.rallelio.workout.ui.billing.core.IBillingProviderDelegate
import com.rallelio.workout.ui.billing.core.SkuData

class BillingFragment2 : Fragment() {

    /**
     * Set only when the host context implements IBillingProviderDelegate; if it stays null, every
     * button click is a silent no-op because of the safe calls.
     */
    private var billingProviderDelegate: IBillingProviderDelegate? = null
    /**
     * Each of these three fields is filled in onViewCreated; a null value hides that option's row.
     */
    private var monthlySkuData: SkuData? = null
    private var yearlySkuData: SkuData? = null
    private var lifetimeSkuData: SkuData? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is IBillingProviderDelegate){
            this.billingProviderDelegate = context
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_billing2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments the block is skipped entirely, so the inflated layout is left as is
        // and no button is wired.
        this.arguments?.let {
            // If the key is missing, the three fields keep their current values, which are null on
            // a new instance, so all three rows are hidden.
            if(it.containsKey(SKU_DATA_LIST_KEY)){
                //parse sku data list
                val skuDataList = it.getSerializable(SKU_DATA_LIST_KEY) as ArrayList<SkuData>
                // find keeps the first entry with a matching sku; later duplicates and entries
                // with other skus are ignored. For example, a list of [yearly, lifetime] leaves
                // monthly null, which hides the monthly row.
                monthlySkuData = skuDataList.find { skuData -> skuData.sku == BillingConstants.SKU_MONTHLY }
                yearlySkuData = skuDataList.find { skuData -> skuData.sku == BillingConstants.SKU_YEARLY }
                lifetimeSkuData = skuDataList.find { skuData -> skuData.sku == BillingConstants.SKU_LIFETIME }
            }
            if(monthlySkuData == null){
                requireView().findViewById<LinearLayout>(R.id.monthlySubs).visibility = View.GONE
            } else {
                requireView().findViewById<MaterialTextView>(R.id.textMonthlyPrice).text = monthlySkuData?.price
                requireView().findViewById<MaterialButton>(R.id.subscribeMonthlyButton).setOnClickListener {
                    // Monthly and yearly are requested as SUBS, matching
                    // BillingConstants.subsSkuList.
                    billingProviderDelegate?.getGPlayBillingDelegate()?.initiatePurchaseFlow(
                        BillingConstants.SKU_MONTHLY,
                        BillingClient.SkuType.SUBS
                    )
                }
            }
            if(yearlySkuData == null){
                requireView().findViewById<LinearLayout>(R.id.annualSubs).visibility = View.GONE
            } else {
                requireView().findViewById<MaterialTextView>(R.id.textAnnualPrice).text = yearlySkuData?.price
                requireView().findViewById<MaterialButton>(R.id.subscribeAnnualButton).setOnClickListener {
                    billingProviderDelegate?.getGPlayBillingDelegate()?.initiatePurchaseFlow(
                        BillingConstants.SKU_YEARLY,
                        BillingClient.SkuType.SUBS
                    )
                }
            }
            if(lifetimeSkuData==null){
                requireView().findViewById<LinearLayout>(R.id.lifetimeLayout).visibility = View.GONE
            } else {
                requireView().findViewById<MaterialTextView>(R.id.textLifetimePrice).text = lifetimeSkuData?.price
                requireView().findViewById<MaterialButton>(R.id.lifetimeButton).setOnClickListener {
                    // Lifetime is requested as INAPP, matching BillingConstants.inAppSkuList.
                    billingProviderDelegate?.getGPlayBillingDelegate()?.initiatePurchaseFlow(
                        BillingConstants.SKU_LIFETIME,
                        BillingClient.SkuType.INAPP
                    )
                }
            }
        }

    }

    companion object {
        const val TAG = "BillingFragment2"
        private  const val SKU_DATA_LIST_KEY = "SKU_DATA_LIST_KEY"

        /**
         * Stores the list with putSerializable; onViewCreated casts it back to ArrayList<SkuData>.
         */
        fun newInstance(skuDataList: ArrayList<SkuData>) : BillingFragment2 {
            val fragment = BillingFragment2()
            val bundle = Bundle()
            bundle.putSerializable(SKU_DATA_LIST_KEY, skuDataList)
            fragment.arguments = bundle
            return fragment
        }
    }
}
