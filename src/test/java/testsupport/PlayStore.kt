package testsupport

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import com.android.vending.billing.InAppBillingStandIn
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.visual.activities.BaseActivity
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.fragment.NewBuyPackDialog
import org.junit.Assert.assertEquals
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

/** Waits for the buy-pack dialog's "Buy now" at [price], presses it and checks that the purchase ends unpaid. */
fun buyPackEndsUnpaid(activity: BaseActivity, price: String) {
    var buy: View? = null
    idleUntil { buy = (activity.supportFragmentManager.findFragmentByTag(NewBuyPackDialog::class.java.simpleName) as NewBuyPackDialog?)
        ?.dialog?.findViewById(R.id.btn_1); buy?.findViewById<TextView>(R.id.top_text)?.text?.endsWith(price) == true }
    assertEquals("Buy now $price", buy!!.findViewById<TextView>(R.id.top_text).text.toString())

    val bought = mutableListOf<Boolean>()
    activity.billingManager!!.addPurchaseListener(object : BillingManager.PurchaseListener {
        override fun onStarted() { bought += false }
        override fun onComplete(skus: List<String>, success: Boolean) { bought += success }
    })
    buy!!.performClick()
    idleUntil { bought.isNotEmpty() }
    assertEquals(listOf(false), bought)
}
