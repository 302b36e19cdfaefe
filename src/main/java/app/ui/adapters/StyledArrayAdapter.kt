/*
 * Wraps ArrayAdapter for string spinners. It recolours the text of both the closed view and the
 * dropdown rows, and gives the dropdown rows the popup background colour.
 */
package app.ui.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ixlevia.posters.R

class StyledArrayAdapter(
    context: Context,
    resource: Int,
    objects: List<String>
) : ArrayAdapter<String>(context, resource, objects) {
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast requires the resource layout to have a TextView at its root; otherwise a
        // ClassCastException is thrown.
        val view = super.getDropDownView(position, convertView, parent) as TextView
        view.setTextColor(ContextCompat.getColor(context, R.color.textColor))
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.popup_menu_background_color))
        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        view.setTextColor(ContextCompat.getColor(context, R.color.textColor))
        return view
    }

}
