/*
 * Contract for starting an update check, reporting whether one was found, and handling teardown.
 */
package app.update

interface UpdateController {
    fun checkForUpdate()
    fun isUpdateAvailable(): Boolean
    fun onDestroy()
}
