/*
 * Shows a purchase screen with up to three offers taken from a list of SkuData, and starts a
 * Google Play purchase for the offer the user picks. newInstance puts the list in the fragment
 * arguments. onAttach takes the host as the billing delegate, and onCreateView resolves the two
 * text colors. onViewCreated then matches offers by sku id, hides rows with no match and wires the
 * listeners. Focusing a row highlights it and clicks it, which sets selectedPurchase; the continue
 * button reads that field to choose the sku and product type.
 */
package com.rallelio.workout.ui.billing

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.rallelio.workout.R
import com.rallelio.workout.analytics.AnalyticsEvent
import com.rallelio.workout.analytics.IAnalytics
import com.rallelio.workout.ui.billing.core.IBillingProviderDelegate
import com.rallelio.workout.ui.billing.core.SkuData
import org.koin.android.ext.android.inject

class BillingFragment : Fragment() {

    /**
     * Resolved lazily through Koin, so the lookup happens on first use inside the continue
     * button's click listener.
     */
    private val analytics: IAnalytics by inject()

    companion object {
        const val TAG = "BillingFragment"

        // newInstance and onViewCreated must use this same key, or onViewCreated finds nothing and
        // every price row is hidden.
        private const val SKU_DATA_LIST_KEY = "SKU_DATA_LIST_KEY"

        /**
         * Create a new instance of this fragment.
         */
        fun newInstance(skuDataList: ArrayList<SkuData>): BillingFragment {
            // Data goes through the arguments Bundle so the framework can restore it when it
            // recreates the fragment with its no-argument constructor.
            val billingFragment = BillingFragment()

            // Supply params input as an argument.
            val arguments = Bundle()
            // putSerializable needs a Serializable value, which is why the parameter is an
            // ArrayList rather than a plain List.
            arguments.putSerializable(
                SKU_DATA_LIST_KEY,
                skuDataList
            )
            billingFragment.arguments = arguments

            return billingFragment
        }
    }

    // Delegate provided by the host Activity
    private var billingProviderDelegate: IBillingProviderDelegate? = null

    /**
     * Each field holds the entry with one fixed sku id, or null when the list has none; a null
     * field hides that row in onViewCreated.
     */
    private var monthlySkuData: SkuData? = null
    private var yearlySkuData: SkuData? = null
    private var lifetimeSkuData: SkuData? = null

    /**
     * Stays MONTHLY until a row's click listener runs, either from a tap or from performClick in
     * the focus listener.
     */
    private var selectedPurchase: PurchaseEnum =
        PurchaseEnum.MONTHLY

    /**
     * Both stay 0 if context is null when onCreateView runs; the focus listener applies them as
     * text colors.
     */
    private var selectedTextColor: Int = 0
    private var normalTextColor: Int = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement the interface, the delegate stays null and every purchase
        // call on the continue button is skipped by the safe calls.
        if (context is IBillingProviderDelegate) {
            billingProviderDelegate = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        context?.let {
            selectedTextColor = ContextCompat.getColor(it, R.color.selectedTextColor)
            normalTextColor = ContextCompat.getColor(it, R.color.billingTextColor)
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_billing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let { it ->
            if (it.containsKey(SKU_DATA_LIST_KEY)) {
                // The cast is unchecked and relies on newInstance having stored an
                // ArrayList<SkuData> under this key.
                val skuDataList =
                    it.getSerializable(SKU_DATA_LIST_KEY) as ArrayList<SkuData>

                // Set SkuData data for pricing
                monthlySkuData = skuDataList.firstOrNull { skuData ->
                    skuData.sku == "monthly_no_trial"
                }

                yearlySkuData = skuDataList.firstOrNull { skuData ->
                    skuData.sku == "annual_no_trial"
                }

                lifetimeSkuData = skuDataList.firstOrNull { skuData ->
                    skuData.sku == "lifetime_no_trial"
                }
            }

            // Init Listeners
            requireView().findViewById<LinearLayout>(R.id.monthlySubs).onFocusChangeListener =
                onFocusChangeListener
            // All three rows get the same listener, even rows that are hidden just below; a GONE
            // row cannot take focus, so its branch never runs.
            requireView().findViewById<LinearLayout>(R.id.annualSubs).onFocusChangeListener =
                onFocusChangeListener
            requireView().findViewById<LinearLayout>(R.id.lifetimeLayout).onFocusChangeListener =
                onFocusChangeListener

            // Init Views
            if (monthlySkuData == null) {
                // With no SkuData, the row gets no click listener either, so it can never set
                // MONTHLY; the other two rows follow the same pattern.
                requireView().findViewById<LinearLayout>(R.id.monthlySubs).visibility = View.GONE
            } else {
                // The price string from SkuData fills the format argument of the string resource,
                // so a price of "4.99" is shown in that resource's monthly wording.
                requireView().findViewById<MaterialTextView>(R.id.monthlyText).text =
                    getString(R.string.price_monthly, monthlySkuData?.price)
                requireView().findViewById<LinearLayout>(R.id.monthlySubs)
                    .setOnClickListener {
                        selectedPurchase =
                            PurchaseEnum.MONTHLY
                    }
            }

            if (yearlySkuData == null) {
                requireView().findViewById<LinearLayout>(R.id.annualSubs).visibility = View.GONE
            } else {
                requireView().findViewById<MaterialTextView>(R.id.annualPriceText).text =
                    getString(R.string.price_per_year, yearlySkuData?.price)
                requireView().findViewById<LinearLayout>(R.id.annualSubs)
                    .setOnClickListener {
                        selectedPurchase =
                            PurchaseEnum.ANNUAL
                    }
            }

            if (lifetimeSkuData == null) {
                requireView().findViewById<LinearLayout>(R.id.lifetimeLayout).visibility =
                    View.GONE
            } else {
                requireView().findViewById<MaterialTextView>(R.id.lifetimePriceText).text =
                    getString(R.string.price_one_time_payment, lifetimeSkuData?.price)
                requireView().findViewById<LinearLayout>(R.id.lifetimeLayout)
                    .setOnClickListener {
                        selectedPurchase =
                            PurchaseEnum.LIFETIME
                    }
            }

            // Init button
            requireView().findViewById<MaterialButton>(R.id.continueButton).setOnClickListener {
                // The event is logged before the branch, so it is recorded on every tap even when
                // no delegate is attached.
                analytics.trackEvent(AnalyticsEvent.CONTINUE_PURCHASE_SCREEN)
                // get the selected purchase type & take action
                when (selectedPurchase) {
                    // Both subscription offers pass "subs" as the product type, while lifetime
                    // passes "inapp" as a one-time purchase.
                    PurchaseEnum.MONTHLY -> {
                        billingProviderDelegate?.getGPlayBillingDelegate()?.initiatePurchaseFlow(
                            "monthly_no_trial",
                            "subs"
                        )
                    }
                    PurchaseEnum.ANNUAL -> {
                        billingProviderDelegate?.getGPlayBillingDelegate()?.initiatePurchaseFlow(
                            "annual_no_trial",
                            "subs"
                        )
                    }
                    else -> {
                        // This branch covers LIFETIME, the only value left after MONTHLY and
                        // ANNUAL.
                        billingProviderDelegate?.getGPlayBillingDelegate()?.initiatePurchaseFlow(
                            "lifetime_no_trial",
                            "inapp"
                        )
                    }
                }
            }
        }
    }

    /**
     * One listener serves all three rows and tells them apart by reference equality with freshly
     * looked-up views. It is created with the fragment, but requireView runs only when focus
     * changes, after the view exists. Gaining focus shows the check icon, sets the header color,
     * switches the dividers and calls performClick. Losing focus resets the icon and header color
     * but leaves the dividers for the next focused row to set.
     */
    private val onFocusChangeListener =
        View.OnFocusChangeListener { v, hasFocus ->
            if (v === requireView().findViewById<LinearLayout>(R.id.monthlySubs)) {
                if (hasFocus) {
                    requireView().findViewById<AppCompatImageView>(R.id.imageMonthlyChecked)
                        .visibility = View.VISIBLE
                    // Divider states per focused row, traced below: monthly hides top and shows
                    // middle and bottom, annual hides top and middle and shows bottom, and
                    // lifetime shows top and hides middle and bottom.
                    requireView().findViewById<View>(R.id.topDivider).visibility = View.INVISIBLE
                    requireView().findViewById<View>(R.id.middleDivider).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.bottomDivider).visibility =
                        View.VISIBLE
                    requireView().findViewById<MaterialTextView>(R.id.monthlyHeaderText)
                        .setTextColor(selectedTextColor)
                    requireView().findViewById<MaterialTextView>(R.id.monthlyHeaderText2)
                        .setTextColor(selectedTextColor)
                    // Runs the click listener from onViewCreated, so moving focus with a keyboard
                    // or D-pad also changes selectedPurchase.
                    requireView().findViewById<LinearLayout>(R.id.monthlySubs).performClick()
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.imageMonthlyChecked)
                        .visibility = View.INVISIBLE
                    requireView().findViewById<MaterialTextView>(R.id.monthlyHeaderText)
                        .setTextColor(normalTextColor)
                    requireView().findViewById<MaterialTextView>(R.id.monthlyHeaderText2)
                        .setTextColor(normalTextColor)
                }
            } else if (v === requireView().findViewById<LinearLayout>(R.id.annualSubs)) {
                if (hasFocus) {
                    requireView().findViewById<AppCompatImageView>(R.id.imageAnnualChecked)
                        .visibility = View.VISIBLE
                    // Annual sits between the other two rows, so only the bottom divider stays
                    // visible.
                    requireView().findViewById<View>(R.id.topDivider).visibility = View.INVISIBLE
                    requireView().findViewById<View>(R.id.middleDivider).visibility =
                        View.INVISIBLE
                    requireView().findViewById<View>(R.id.bottomDivider).visibility =
                        View.VISIBLE
                    requireView().findViewById<MaterialTextView>(R.id.annualHeaderText)
                        .setTextColor(selectedTextColor)
                    requireView().findViewById<MaterialTextView>(R.id.annualHeaderText2)
                        .setTextColor(selectedTextColor)
                    // Sets selectedPurchase to ANNUAL through the row's click listener.
                    requireView().findViewById<LinearLayout>(R.id.annualSubs).performClick()
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.imageAnnualChecked)
                        .visibility = View.INVISIBLE
                    requireView().findViewById<MaterialTextView>(R.id.annualHeaderText)
                        .setTextColor(normalTextColor)
                    requireView().findViewById<MaterialTextView>(R.id.annualHeaderText2)
                        .setTextColor(normalTextColor)
                }
            } else if (v === requireView().findViewById<LinearLayout>(R.id.lifetimeLayout)) {
                if (hasFocus) {
                    requireView().findViewById<AppCompatImageView>(R.id.imageLifetimeChecked)
                        .visibility = View.VISIBLE
                    // Only the top divider is shown here, the reverse of the monthly case.
                    requireView().findViewById<View>(R.id.topDivider).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.middleDivider).visibility =
                        View.INVISIBLE
                    requireView().findViewById<View>(R.id.bottomDivider).visibility =
                        View.INVISIBLE
                    requireView().findViewById<MaterialTextView>(R.id.lifetimeHeaderText)
                        .setTextColor(selectedTextColor)
                    // The lifetime row has a single header text, so only one view is recolored
                    // here and in the unfocused branch.
                    requireView().findViewById<LinearLayout>(R.id.lifetimeLayout).performClick()
                } else {
                    requireView().findViewById<MaterialTextView>(R.id.lifetimeHeaderText)
                        .setTextColor(normalTextColor)
                    requireView().findViewById<AppCompatImageView>(R.id.imageLifetimeChecked)
                        .visibility = View.INVISIBLE
                }
            }
        }

    /**
     * Each value maps to one fixed sku id and product type in the continue button's when block.
     */
    enum class PurchaseEnum {
        MONTHLY, ANNUAL, LIFETIME
    }
}
