/*
 * Serializable copy of five SkuDetails fields with value equality, so product data can be handed
 * to the handler without the library type.
 */
package com.rallelio.workout.ui.billing.core

import com.android.billingclient.api.SkuDetails
import java.io.Serializable

    class SkuData(val sku: String, val title: String, val price: String, val description: String, val type: String) : Serializable {
        /**
         * Copies sku, title, price, description and type; nothing else from SkuDetails is kept.
         */
        constructor(skuDetails: SkuDetails) : this(skuDetails.sku, skuDetails.title, skuDetails.price, skuDetails.description, skuDetails.type)

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Compares exact runtime classes, so a subclass instance never equals a plain SkuData.
            if (javaClass != other?.javaClass) return false

            other as SkuData

            // All five fields must match. Two entries with the same sku but a different price are
            // unequal.
            if (sku != other.sku) return false
            if (title != other.title) return false
            if (price != other.price) return false
            if (description != other.description) return false
            if (type != other.type) return false

            return true
        }

        /**
         * Hashes the same five fields that equals compares, in the same order, so equal objects
         * always share a hash code.
         */
        override fun hashCode(): Int {
            var result = sku.hashCode()
            result = 31 * result + title.hashCode()
            result = 31 * result + price.hashCode()
            result = 31 * result + description.hashCode()
            result = 31 * result + type.hashCode()
            return result
        }
    }
