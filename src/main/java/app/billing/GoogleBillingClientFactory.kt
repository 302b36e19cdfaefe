/*
 * Supplies the Google in-app purchase client, creating a new GoogleIAPClient with the given
 * activity on each call.
 */
package app.billing

import androidx.appcompat.app.AppCompatActivity
import com.ixlevia.photostudio.billing.base.BillingClient
import com.ixlevia.photostudio.billing.google.GoogleIAPClient

class GoogleBillingClientFactory : BillingClientFactory {
    override fun createClient(activity: AppCompatActivity): BillingClient = GoogleIAPClient(activity)
}
