/*
 * On each global layout pass, registers a view as a friendly obstruction on an optional OM ad
 * session, removing itself once the view has nonzero size.
 */
package ads.omsdk

import android.view.View
import android.view.ViewTreeObserver
import com.iab.omid.library.yoc.adsession.AdSession
import com.iab.omid.library.yoc.adsession.FriendlyObstructionPurpose

class ViewReadyListener(
    val view: View,
    val adSession: AdSession?,
    val purpose: FriendlyObstructionPurpose,
    val description: String
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        adSession?.addFriendlyObstruction(view, purpose, description)

        // While either dimension is zero the listener stays, so the obstruction is added again on
        // later passes.
        if (view.width > 0 && view.height > 0) {
            view.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        }
    }
}
