/*
 * Drives a draggable list of editable text cells, each paired with an int id that identifies it
 * across rebinds and selection. addText and addTexts stamp new cells with rising ids from nextId.
 * Tapping a row's text makes it the selected item, and each bind compares row ids with that item's
 * id to switch the row between its display and edit layouts. Apply, delete and tap handlers change
 * the cells, refresh every row and then report to TextCellListener, while the TextListType decides
 * which check boxes and delete buttons show.
 */
package app.ui.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.TextCell
import com.ixlevia.posters.utils.TextListType
import com.woxthebox.draglistview.c
import kotlin.collections.v

class TextCellAdapter(private val listener: TextCellListener,
                      textsList: MutableList<Pair<Int, TextCell>>?,
                      private val textListType: TextListType?) :
    c<Pair<Int, TextCell>, TextCellAdapter.TextCellViewHolder>(false) {

    interface TextCellListener {
        fun applyClicked(position: Int, lineCount: Int, editText: CustomEditText)
        fun editClicked(editText: CustomEditText, notCloseKeyboard: Boolean)
        fun deleteClicked()
    }

    /**
     * Next id handed out by addText and addTexts. It starts at 0 for each adapter and only grows.
     */
    private var nextId = 0
    /**
     * Cell currently in edit mode, or null when no cell is. Rows are matched to it by the int id,
     * not by identity.
     */
    private var selectedItem: Pair<Int, TextCell>? = null


    init {
        textsList?.let { S(it) }
    }

    @SuppressLint("ClickableViewAccessibility")
    inner class TextCellViewHolder(view: View) : b(view, R.id.text_layout) {
        val textView: TextView = view.findViewById(R.id.textView)
        val deleteButton: ImageView = view.findViewById(R.id.delete_button)
        val applyButton: ImageView = view.findViewById(R.id.apply_button)
        val editText: CustomEditText = view.findViewById(R.id.editTextView)
        val checkBox: CheckBox = view.findViewById(R.id.check_box)
        val selectionGroup: Group = view.findViewById(R.id.selection_group)
        val editGroup: Group = view.findViewById(R.id.edit_group)

        init {
            d = true
        }
    }

    fun addText(text: TextCell) {
        if (M() == null) {
            S(ArrayList())
        }
        M().add(Pair(nextId++, text))
        notifyDataSetChanged()
    }

    fun addTexts(texts: List<TextCell>) {
        if (M() == null) {
            S(ArrayList())
        }
        // Each cell takes the next id in turn. For example, with nextId at 3, two texts get ids 3
        // and 4, and nextId ends at 5.
        M().addAll(ArrayList<Pair<Int, TextCell>>().apply { v.n1(texts).mapTo(this) { Pair(nextId++, it) } })
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: TextCellViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position)
        holder.selectionGroup.visibility = if (M()[position].first == selectedItem?.first) View.INVISIBLE else View.VISIBLE
        holder.editGroup.visibility = if (M()[position].first == selectedItem?.first) View.VISIBLE else View.GONE
        // In SCHEDULE mode every row shows delete; in other modes only the selected row does.
        holder.deleteButton.visibility = if (M()[position].first == selectedItem?.first || textListType == TextListType.SCHEDULE) View.VISIBLE else View.GONE
        holder.checkBox.visibility = if (textListType == TextListType.WITH_CHECKBOX) View.VISIBLE else View.GONE
        // The old listener is cleared before isChecked is set. Otherwise a recycled row's listener
        // would copy this state into the cell it was bound to before.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = M()[position].second.isSelected
        holder.textView.text = M()[position].second.text
        holder.editText.setText(M()[position].second.text)
        if (selectedItem == null || selectedItem!!.first != M()[position].first) holder.editText.setTextIsSelectable(false)
        holder.editText.setOnFocusChangeListener { _, hasFocus -> expandOnFocus(holder, hasFocus) }
        holder.deleteButton.setOnClickListener {
            M().removeAt(position)
            notifyDataSetChanged()
            listener.deleteClicked() }
        // Apply ends editing by clearing the selection and saving the edited text into the cell
        // and the display view. It then refreshes and reports the position, the display line count
        // and the edit field.
        holder.applyButton.setOnClickListener {
            selectedItem = null
            M()[position].second.text = holder.editText.text.toString()
            holder.textView.text = holder.editText.text.toString()
            notifyDataSetChanged()
            listener.applyClicked(position, holder.textView.lineCount, holder.editText)
        }
        holder.textView.setOnClickListener {
            // True when some row was already selected, that is, when the tap moves editing from
            // one row to another.
            val notCloseKeyboard = selectedItem != null
            selectedItem = M()[position]
            notifyDataSetChanged()
            listener.editClicked(holder.editText, notCloseKeyboard)
        }
        holder.checkBox.setOnCheckedChangeListener { _, isChecked -> M()[position].second.isSelected = isChecked }
    }

    private fun expandOnFocus(holder: TextCellViewHolder, hasFocus: Boolean) {
        if (hasFocus) holder.editText.maxLines = 1
        else holder.editText.maxLines = Integer.MAX_VALUE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextCellViewHolder {
        val view : View = LayoutInflater.from(parent.context)
                .inflate(R.layout.edit_text_holder_layout, parent, false)
        return TextCellViewHolder(view)
    }

    /**
     * The id comes from the Pair's hashCode, which combines the int id with TextCell's own
     * hashCode.
     */
    override fun getItemId(position: Int) = M()[position].hashCode().toLong()

    /**
     * Only stores the item. The caller must notify the adapter before any rows change layout.
     */
    fun setSelectedItem(item: Pair<Int, TextCell>?) {
        selectedItem = item
    }
}
