package com.ixlevia.posters.mvp.presenter

import com.ixlevia.photostudio.data.BasePackage

// Orders packages by their sort key, descending.
class PackageRecencyComparator<T> : Comparator<T> {
    override fun compare(p: T, p2: T): Int {
        // Arguments are swapped for descending order, so null keys sort last.
        return compareValues((p2 as BasePackage).getSortKey(), (p as BasePackage).getSortKey())
    }
}
