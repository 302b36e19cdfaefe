/*
 * Abstracts how a platform billing client is built for a given activity.
 */
package app.billing

import androidx.appcompat.app.AppCompatActivity
import com.ixlevia.photostudio.billing.base.BillingClient

interface BillingClientFactory {
    fun createClient(activity: AppCompatActivity): BillingClient
}
