/*
 * Maps pack ids to icon and title strings from app resources. packTitleResId returns resource ids
 * and packTitle returns resolved text, and the two differ for some ids.
 */
package app.packlabel

import app.context.StudioLib
import com.ixlevia.photostudio.utils.TextFormatter
import com.ixlevia.posters.R

object PackNames {
    @JvmStatic
    fun packIconRes(packId: Int): Int {
        // Only id 155 has its own icon string; every other id gets the default.
        return if (packId == 155) R.string.pack155Icon else R.string.packIconDefault
    }

    @JvmStatic
    fun packTitleResId(packId: Int): Int {
        // The title strings packTitle reads. 661 and 662 have fixed text and no resource, so they,
        // like unlisted ids, get the default title.
        return when (packId) {
            155 -> R.string.pack155Title
            314 -> R.string.filters3
            403 -> R.string.filtersSea
            566 -> R.string.filtersBrown
            333 -> R.string.filtersLighter
            334 -> R.string.filtersCrema
            335 -> R.string.filtersTwilight
            336 -> R.string.filtersGray
            337 -> R.string.filtersStyle
            338 -> R.string.filtersModern
            339 -> R.string.filtersSunny
            340 -> R.string.filtersCinema
            341 -> R.string.filtersUltra
            342 -> R.string.filtersRose
            else -> R.string.pack_title_default
        }
    }

    @JvmStatic
    fun packTitle(packId: Int): String {
        // Strings resolve through the application context, so they follow its configuration.
        val res = StudioLib.getAppContext().getResources()
        // Unknown ids give an empty string here, while packTitleResId gives the default title
        // resource.
        return when (packId) {
            155 -> res.getString(R.string.pack155Title)
            314 -> res.getString(R.string.filters3)
            // Only this title is capitalized here, so text read through packTitleResId for 403 is
            // not.
            403 -> TextFormatter.capitalizeFirstLetter(res.getString(R.string.filtersSea))
            566 -> res.getString(R.string.filtersBrown)
            661 -> "Cities"
            662 -> "M&D"
            333 -> res.getString(R.string.filtersLighter)
            334 -> res.getString(R.string.filtersCrema)
            335 -> res.getString(R.string.filtersTwilight)
            336 -> res.getString(R.string.filtersGray)
            337 -> res.getString(R.string.filtersStyle)
            338 -> res.getString(R.string.filtersModern)
            339 -> res.getString(R.string.filtersSunny)
            340 -> res.getString(R.string.filtersCinema)
            341 -> res.getString(R.string.filtersUltra)
            342 -> res.getString(R.string.filtersRose)
            else -> ""
        }
    }
}
