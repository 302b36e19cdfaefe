/*
 * Shows keywords, each paired with a count, as rows and passes taps to a KeywordListener. The text
 * and the search button both report onKeywordSearched, and the other button reports
 * onKeywordSelected. setKeywords replaces the whole list and redraws.
 */
package app.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binding.KeywordItemBinding

class KeywordListAdapter(private val listener: KeywordListener) : RecyclerView.Adapter<KeywordListAdapter.KeywordViewHolder>() {

    private val keywords = mutableListOf<Pair<String, Int>>()

    interface KeywordListener {
        fun onKeywordSelected(keyword: String)
        fun onKeywordSearched(keyword: String)
    }

    override fun onBindViewHolder(holder: KeywordViewHolder, position: Int) {
        holder.bind(keywords[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeywordViewHolder {
        val binding = KeywordItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return KeywordViewHolder(binding)
    }

    /**
     * The contents are copied into the adapter's own list, so later changes to the passed list are
     * not shown until the next call.
     */
    fun setKeywords(newKeywords: List<Pair<String, Int>>) {
        this.keywords.clear()
        this.keywords.addAll(newKeywords)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = keywords.size

    inner class KeywordViewHolder(private val binding: KeywordItemBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(keyword: Pair<String, Int>) {
            // A positive count is shown in brackets; otherwise only the word and a trailing space
            // appear. For example, ("cats", 3) gives "cats (3)" and ("cats", 0) gives "cats ".
            binding.keywordText.text = "${keyword.first} ${if (keyword.second > 0) "(${keyword.second})" else ""}"

            // Listeners are set again on each bind so a recycled row reports the keyword it now
            // shows.
            binding.searchButton.setOnClickListener {
                listener.onKeywordSearched(keyword.first)
            }

            binding.setTopButton.setOnClickListener {
                listener.onKeywordSelected(keyword.first)
            }

            binding.keywordText.setOnClickListener {
                listener.onKeywordSearched(keyword.first)
            }
        }
    }
}
