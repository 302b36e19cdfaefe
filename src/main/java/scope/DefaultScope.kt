/*
 * Scope whose open and close hooks both do nothing.
 */
package scope

internal class DefaultScope: ScopedResource() {

    override fun onOpen() {}

    override fun onClose() {}
}
