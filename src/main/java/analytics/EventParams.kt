package analytics

import android.os.Bundle

/** The parameters of one analytics event, handed to the analytics SDK as a Bundle. */
class EventParams {
    private val bundle = Bundle()

    fun param(key: String, value: String) {
        bundle.putString(key, value)
    }

    fun toBundle(): Bundle = Bundle(bundle)
}
