package app.work

import android.app.job.JobInfo
import android.net.NetworkRequest

/**
 * Вызывает метод API setRequiredNetwork.
 *
 * @see JobInfo.Builder.setRequiredNetwork
 */
fun applyRequiredNetwork(builder: JobInfo.Builder, networkRequest: NetworkRequest?) {
    // A null request removes any network requirement; needs API 28 or later.
    builder.setRequiredNetwork(networkRequest)
}
