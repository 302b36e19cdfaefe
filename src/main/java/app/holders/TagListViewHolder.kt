/*
 * Shows a horizontal strip of tags that always starts with an "all" entry. setTags builds the list
 * fresh and replaces the adapter's items on each call, and the constructor sets the spacing, the
 * horizontal layout and the adapter once.
 */
package app.holders

import android.content.Context
import android.graphics.Paint
import android.text.TextPaint
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.Tag
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.posters.R
import app.ui.decor2.LinearSpacingDecoration
import app.dalrotec.list.TagAdapter

class TagListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
    private val tagAdapter = TagAdapter(view.context, R.drawable.start_screen_tag_background).apply {
        textColor = ContextCompat.getColor(itemView.context, R.color.start_screen_tag_text_color)
        setShowDefaultItem(true)
    }

    init {
        val linearSpacing = recyclerView.resources.getDimensionPixelSize(R.dimen.start_screen_tag_spacing)
        recyclerView.addItemDecoration(LinearSpacingDecoration(linearSpacing, 0, 1, true))
        recyclerView.layoutManager = RecyclerLayoutUtils.createHorizontalLayout(recyclerView.context)
        recyclerView.adapter = tagAdapter
    }


    /**
     * The result holds at most 14 tags: the "all" tag, then the first 13 given. For 20 tags it
     * returns "all" plus tags 1 to 13; for none it returns only "all".
     */
    private fun buildTagList(context: Context, tagList: List<Tag>): List<Tag> {
        val resources = context.resources
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = resources.getDimension(R.dimen.bottom_menu_txt_size)
        val newTagList = ArrayList<Tag>()
        newTagList.add(Tag(PackRepository.ALL_CATEGORY, resources.getString(R.string.all_text), emptyList()))
        newTagList.addAll(tagList.take(13))
        return newTagList
    }

    /**
     * Each call replaces the whole list, so the "all" tag is prepended again rather than stacked.
     */
    fun setTags(tags: List<Tag>) {
        val context = itemView.context
        val newTagList = buildTagList(context, tags)
        tagAdapter.setItems(newTagList)
    }
}
