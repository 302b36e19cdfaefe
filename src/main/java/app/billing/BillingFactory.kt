package app.billing

import androidx.appcompat.app.AppCompatActivity
import app.context.StudioLib
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.billing.base.PurchaseManager

object BillingFactory {
    @JvmStatic
    fun createBillingManager(
        activity: AppCompatActivity,
    ): BillingManager {
        // Client creation is delegated to StudioLib.getResourceLoader(), and the result is wrapped in a
        // PurchaseManager.
        val factory = StudioLib.getResourceLoader()
        val provider = factory.createClient(activity)
        return PurchaseManager(provider)
    }
}
