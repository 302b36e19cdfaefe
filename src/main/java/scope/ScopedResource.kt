/*
 * Runs a block with a ScopeHandle; creating the handle calls onOpen, and closing it calls onClose
 * at most once. use closes the handle only when the block throws. On a normal return, closing is
 * left to the block.
 */
package scope

import java.util.concurrent.atomic.AtomicBoolean

abstract class ScopedResource {

    inner class ScopeHandle {
        private val closed = AtomicBoolean(false).apply { onOpen() }

        /**
         * Provides early closing for scope. After the first call any consequent calls are ignored.
         */
        fun close() {
            if (closed.compareAndSet(false, true)) {
                onClose()
            }
        }
    }

    fun use(resourceHandler: (ScopeHandle) -> Unit) {
        ScopeHandle().apply {
            try {
                resourceHandler(this)
            } catch (e: Throwable) {
                close()
                throw e
            }
        }
    }

    protected abstract fun onOpen()

    protected abstract fun onClose()
}
