package app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.animation.AnimationType

/**
 * The animation types of the order screen's popup: one row per type with its label and icon.
 */
class AnimationTypePopupAdapter(context: Context, private val resource: Int, types: List<AnimationType>) :
    ArrayAdapter<AnimationType>(context, resource, types) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView as? TextView
            ?: LayoutInflater.from(context).inflate(resource, parent, false) as TextView
        val type = getItem(position)!!
        view.text = type.getLabel(context)
        // Types not listed here share the generic animation icon, as in the type strip.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(
            when (type) {
                AnimationType.NONE -> R.drawable.ic_animation_none
                AnimationType.FADE_IN -> R.drawable.ic_animation_fade
                AnimationType.MOVE -> R.drawable.ic_animation_move
                AnimationType.SCALE_IN -> R.drawable.ic_animation_scale
                AnimationType.BLIND -> R.drawable.ic_animation_blind_down
                else -> R.drawable.ic_animation
            }, 0, 0, 0
        )
        return view
    }
}
