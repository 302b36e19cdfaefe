/*
 * Defines parcelable actions that a push notification can trigger. Each action carries the push
 * uid and runs its own effect on the activity passed to perform. Actions that navigate inside the
 * app act only when that activity is a MainActivity and do nothing otherwise, while the market and
 * browser actions work from any activity. Parcelize lets an action travel inside an Intent or
 * Bundle until an activity is available to run it.
 */
package com.ixlevia.posters.push

import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.posters.ui.activity.GroupsActivity
import com.ixlevia.posters.ui.activity.MainActivity
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.ShareHelper
import app.context.StudioLib
import kotlinx.parcelize.Parcelize

/**
 * Because the class is sealed, every action kind is declared here, so a when over PushAction can
 * be exhaustive; each subclass overrides uid in its own constructor so that Parcelize stores it.
 */
sealed class PushAction(open val uid: String) : Parcelable {
    abstract fun perform(activity: AppCompatActivity)

    @Parcelize
    class OpenMarket(override val uid: String, val packageName: String) : PushAction(uid) {
        override fun perform(activity: AppCompatActivity) {
            ShareHelper.openMarketPage(activity, packageName)
        }
    }

    @Parcelize
    class OpenCategory(override val uid: String, val categorySku: String) : PushAction(uid) {
        override fun perform(activity: AppCompatActivity) {
            if (activity is MainActivity) {
                activity.openStyleGroup(categorySku)
            }
        }
    }

    @Parcelize
    class OpenTag(override val uid: String, val tagId: String) : PushAction(uid) {
        override fun perform(activity: AppCompatActivity) {
            if (activity is MainActivity) {
                // An unknown tagId makes findById yield null, and then no tag click is sent.
                PackRepository.getInstance().findById(tagId)?.let {
                    activity.onTagClick(it, null)
                }
            }
        }
    }

    @Parcelize
    class OpenBrowser(override val uid: String, val url: String) : PushAction(uid) {
        override fun perform(activity: AppCompatActivity) {
            ShareHelper.openUrl(activity, url)
        }
    }

    @Parcelize
    class WhatsNewReceived(override val uid: String) : PushAction(uid) {
        override fun perform(activity: AppCompatActivity) {
          // do nothing
        }
    }

    @Parcelize
    class OpenStyle(override val uid: String, val styleId: Int) : PushAction(uid) {
        override fun perform(activity: AppCompatActivity) {
            if (activity is MainActivity) {
                // A styleId of 0 opens the groups screen instead of a single style; for example,
                // styleId 0 starts GroupsActivity, while styleId 5 calls openStyle(5).
                if (styleId == 0) {
                    GroupsActivity.start(activity, Statistics.FirstChoiceParam.GROUP_MORE)
                } else {
                    activity.openStyle(styleId)
                }
            }
        }
    }

    @Parcelize
    class OpenPSPackage(override val uid: String, val packId: Int) : PushAction(uid) {
        override fun perform(activity: AppCompatActivity) {
            if (activity is MainActivity) {
                val store = StudioLib.getPacksStore()
                store.getPack(packId)?.let {
                    activity.onPackSelected(it)
                }
            }
        }
    }
}
