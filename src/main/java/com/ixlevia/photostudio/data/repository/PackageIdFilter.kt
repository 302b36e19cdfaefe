/*
 * Predicate accepting a package item when its type equals the settable packageId, initially zero.
 */
package com.ixlevia.photostudio.data.repository

import com.ixlevia.photostudio.data.PackageItem

private class PackageIdFilter : (PackageItem<*>) -> Boolean {
    var packageId: Int = 0
    override fun invoke(p0: PackageItem<*>): Boolean {
        return p0.type == packageId
    }
}
