/*
 * Implements BillingClientFactory by creating a new GoogleIAPClient for the given activity on
 * every call, returned as BillingClient.
 */
package com.ixlevia.photostudio.billing.google

import androidx.appcompat.app.AppCompatActivity
import app.billing.BillingClientFactory
import com.ixlevia.photostudio.billing.base.BillingClient

class GoogleBillingClientFactory : BillingClientFactory {
    override fun createClient(activity: AppCompatActivity): BillingClient {
        return GoogleIAPClient(activity)
    }
}
