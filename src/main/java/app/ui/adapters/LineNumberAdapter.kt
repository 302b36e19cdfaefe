/*
 * Shows one row per text, with a second view padded by line breaks to the number of lines that
 * text takes, so the two columns line up. Counts start unknown, are filled lazily from the
 * LineCountProvider when a row binds, and can be pushed later with setLineCount.
 */
package app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R

class LineNumberAdapter(private val listener: LineCountProvider) :
    RecyclerView.Adapter<LineNumberAdapter.LineViewHolder>() {

    private val lines = mutableListOf<Pair<Int, String>>()

    fun setTexts(texts: List<String>) {
        // Resetting every count to unmeasured makes each row ask the provider again on its next
        // bind.
        lines.clear()
        val withNumbers = texts.map { -1 to it }
        lines.addAll(withNumbers)
        notifyDataSetChanged()
    }

    fun setLineCount(position: Int, lineCount: Int) {
        lines[position] = lineCount to lines[position].second
        // Position must be within the current texts; the whole list is notified, not just the
        // changed row.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineViewHolder {
        return LineViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.line_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: LineViewHolder, position: Int) {
        // -1 marks a line count that has not been measured yet
        if (lines[position].first == -1) {
            lines[position] = listener.getLinesCountSize(position) to lines[position].second
        }

        holder.firstText.text = lines[position].second
        // Pad the second view with line breaks so it spans the same number of lines
        val sb = StringBuilder()
        // A count of 3 gives two line breaks, a three-line view; counts of 1 or less give an empty
        // string, since repeat does nothing for zero or negative times.
        repeat(lines[position].first - 1) {
            sb.append("\n")
        }
        holder.secondText.text = sb.toString()
    }

    override fun getItemCount(): Int = lines.size

    interface LineCountProvider {
        fun getLinesCountSize(viewHolderPosition: Int): Int
    }

    class LineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val firstText: TextView = itemView.findViewById(R.id.text)
        val secondText: TextView = itemView.findViewById(R.id.line_breaks)
    }
}
