package app.packlabel

import app.context.StudioLib
import com.ixlevia.photostudio.utils.TextFormatter
import com.ixlevia.posters.R.string as StringIds

object PackNames {
    @JvmStatic
    fun packIconRes(packId: Int): Int {
        // Only pack 155 has its own icon; every other id, unknown ones included, gets the default
        // icon.
        return if (packId == 155) StringIds.pack155Icon else StringIds.packIconDefault
    }

    @JvmStatic
    fun packTitle(packId: Int): String {
        val res = StudioLib.getAppContext().getResources()
        // Ids here match those in FilterPackList. An unlisted id gives an empty title, not an
        // error. 661 and 662 use fixed text instead of string resources.
        return when (packId) {
            155 -> res.getString(StringIds.pack155Title)
            314 -> res.getString(StringIds.filters3)
            403 -> TextFormatter.capitalizeFirstLetter(res.getString(StringIds.filtersSea))
            566 -> res.getString(StringIds.filtersBrown)
            661 -> "Cities"
            662 -> "M&D"
            333 -> res.getString(StringIds.filtersLighter)
            334 -> res.getString(StringIds.filtersCrema)
            335 -> res.getString(StringIds.filtersTwilight)
            336 -> res.getString(StringIds.filtersGray)
            337 -> res.getString(StringIds.filtersStyle)
            338 -> res.getString(StringIds.filtersModern)
            339 -> res.getString(StringIds.filtersSunny)
            340 -> res.getString(StringIds.filtersCinema)
            341 -> res.getString(StringIds.filtersUltra)
            342 -> res.getString(StringIds.filtersRose)
            else -> ""
        }
    }
}
