// Stand-in for the RTB ad SDK's activity name supplier (see app/core/SdkCore.kt).
package support

fun interface ActivityNameSupplier {
    fun name(): String
}
