/*
 * Holds the views of one placement debug info row, looked up once by id: four text fields and an
 * image for a banner bitmap.
 */
package com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R


internal class PlacementDegubInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Each lookup uses !!, so inflating a layout that lacks any of these ids throws as soon as the
     * holder is built.
     */
    val networkName = itemView.findViewById<TextView>(R.id.placement_name_text)!!
    val networkKey = itemView.findViewById<TextView>(R.id.network_key_text)!!
    val networkTime = itemView.findViewById<TextView>(R.id.network_time_text)!!
    val networkAdditionalInfo = itemView.findViewById<TextView>(R.id.network_creative_text)!!
    val banner = itemView.findViewById<ImageView>(R.id.bitmap)!!
}
