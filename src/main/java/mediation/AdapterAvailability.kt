package mediation

/**
 * Utility class for checking the availability of third-party adapters at runtime.
 **/
open class AdapterAvailability {

    private fun isClassAvailable(className: String): Boolean {
        return try {
            // Passing false loads the class without running its static initializers. A class that
            // is present but fails to link counts as unavailable, like a missing one.
            Class.forName(className, false, AdapterAvailability::class.java.classLoader)
            true
        } catch (e: LinkageError) {
            false
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Checks if the Criteo adapter is present on the classpath.
     *
     * @return `true` if the Criteo adapter class is found, `false` otherwise.
     */
    open fun isCriteoAvailable(): Boolean {
        val adapterClassName = "com.criteo.mediation.google.CriteoAdapter"
        return isClassAvailable(adapterClassName)
    }

    private companion object
}
