/*
 * Holds the text view and frame layout of one text row, looked up once by id, and throws if the
 * layout lacks either id.
 */
package com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.viewholders

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R


internal class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val textView = itemView.findViewById<TextView>(R.id.text_view)!!
    val frameLayout = itemView.findViewById<FrameLayout>(R.id.frame_layout)!!
}
