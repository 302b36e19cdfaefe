/*
 * Returns the activity's ViewModelStore on each call, so the store is read only when needed.
 */
package com.ixlevia.photostudio.visual.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
