/*
 * Describes one tab: its id, the title shown, and its fragment arguments.
 */
package app.dalrotec.list

import android.os.Bundle

data class TabBundle(val uniqueId: Int, val tabText: String, val bundle: Bundle)
