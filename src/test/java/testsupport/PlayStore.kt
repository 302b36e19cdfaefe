package testsupport

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.android.vending.billing.InAppBillingStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Puts the store's billing service on the host: the package manager lists the stand-in
 * (stubs/java/com/android/vending/billing/InAppBillingStandIn.java) for the billing bind intent, and
 * binding to it hands over its binder, so the Play Billing library's setup connects. Call it before
 * the first screen opens.
 */
object PlayStore {
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        val service = ComponentName(InAppBillingStandIn.STORE_PACKAGE, InAppBillingStandIn::class.java.name)
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(InAppBillingStandIn.BIND_ACTION))
        val bind = Intent(InAppBillingStandIn.BIND_ACTION).setPackage(InAppBillingStandIn.STORE_PACKAGE).setComponent(service)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, InAppBillingStandIn())
    }
}
