package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.ui.callbacks.KeyboardListener
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.utils.ScheduleDayNames
import com.ixlevia.posters.utils.TextCell
import com.ixlevia.posters.utils.TextColumn
import com.ixlevia.posters.utils.TextListType
import java.util.UUID

/**
 * One column of the text list editor. Each cell is a row with its own edit field, and edits go
 * straight into [textColumn]. A SCHEDULE column has one row per day name; the other types start
 * with the given cells and grow through [addText].
 */
class CreateTextListColumnFragment : Fragment() {

    private var keyboardListener: KeyboardListener? = null
    private var textListType = TextListType.DEFAULT
    private var rows: LinearLayout? = null

    lateinit var textColumn: TextColumn
        private set

    val columnUUID: UUID?
        get() = textColumn.uuid

    /**
     * Each cell with its row index, in row order.
     */
    val textsList: List<Pair<Int, TextCell>>
        get() = textColumn.textList.orEmpty().mapIndexed { index, cell -> index to cell }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        keyboardListener = keyboardListener ?: context as? KeyboardListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment restored by the pager has only its arguments.
        if (!::textColumn.isInitialized) {
            val args = requireArguments()
            textListType = args.getSerializable(ARG_TYPE) as? TextListType ?: TextListType.DEFAULT
            textColumn = createColumn(args.getParcelable(ARG_COLUMN), textListType)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        rows = layout
        textColumn.textList.orEmpty().forEachIndexed { index, cell -> addRow(index, cell) }
        return ScrollView(inflater.context).apply { addView(layout) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        rows = null
    }

    /**
     * Adds [text] as a new last cell of the column.
     */
    fun addText(text: String) {
        val cell = TextCell(text)
        textColumn.textList?.add(cell)
        addRow(textColumn.textList.orEmpty().size - 1, cell)
        (rows?.parent as? ScrollView)?.post { (rows?.parent as? ScrollView)?.fullScroll(View.FOCUS_DOWN) }
    }

    private fun addRow(index: Int, cell: TextCell) {
        val layout = rows ?: return
        val context = layout.context
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        if (textListType == TextListType.SCHEDULE) {
            row.addView(TextView(context).apply { text = ScheduleDayNames.dayNames().getOrNull(index) })
        }
        val editText = CustomEditText(context).apply {
            setText(cell.text)
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_DONE
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    cell.text = s.toString()
                }
            })
            // Done closes the keyboard of the row. Lists other than SCHEDULE then return to the
            // entry field of the bottom bar.
            setOnEditorActionListener { view, actionId, _ ->
                if (actionId != EditorInfo.IME_ACTION_DONE) return@setOnEditorActionListener false
                keyboardListener?.onKeyboardRequested(view as CustomEditText) {
                    if (textListType != TextListType.SCHEDULE) keyboardListener?.showKeyboard()
                }
                true
            }
        }
        row.addView(editText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        layout.addView(row)
    }

    companion object {
        private const val ARG_COLUMN = "ARG_COLUMN"
        private const val ARG_TYPE = "ARG_TYPE"

        /**
         * A SCHEDULE column gets an empty cell for each day it lacks, so its rows match the day
         * names. A missing column starts empty with a new uuid.
         */
        private fun createColumn(column: TextColumn?, type: TextListType): TextColumn {
            val textColumn = if (column?.textList != null) column else TextColumn(mutableListOf(), column?.uuid ?: UUID.randomUUID())
            if (type == TextListType.SCHEDULE) {
                repeat(ScheduleDayNames.dayNames().size - textColumn.textList!!.size) {
                    textColumn.textList?.add(TextCell(""))
                }
            }
            return textColumn
        }

        fun newInstance(column: TextColumn?, type: TextListType, listener: KeyboardListener) =
            CreateTextListColumnFragment().apply {
                textListType = type
                textColumn = createColumn(column, type)
                keyboardListener = listener
                arguments = Bundle().apply {
                    putParcelable(ARG_COLUMN, textColumn)
                    putSerializable(ARG_TYPE, type)
                }
            }
    }
}
