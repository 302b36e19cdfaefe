/*
 * Presents the supported animation types as a horizontal list and reports the one the user picks.
 * newInstance packs the selected index and the types' ordinals into arguments, onCreate turns them
 * back into a list, and onCreateView builds the RecyclerView and adapter from that state. A click
 * stores the position, marks it in the adapter and sends the matching type to the listener given
 * through setAnimationTypeListener.
 */
package com.ixlevia.posters.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapters.AnimationTypeAdapter
import app.ui.callbacks.AnimationTypeListener
import app.ui.callbacks.OnItemClickListener
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.animation.AnimationType

class AnimationTypeFragment : Fragment(), OnItemClickListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AnimationTypeAdapter

    private var selectedIndex: Int = 0
    private var supportedAnimations: List<AnimationType> = mutableListOf()
    private var animationTypeListener: AnimationTypeListener? = null

    private fun initAdapter() {
        adapter = AnimationTypeAdapter(context!!, supportedAnimations, selectedIndex)
        adapter.itemClickListener = this
        recyclerView.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            selectedIndex = args.getInt(SELECTED_INDEX)
            // Ordinals are mapped back through AnimationType.values(), so [0, 2] becomes the first
            // and third constants; the !! throws if the arguments lack the array.
            supportedAnimations = args
                .getIntArray(SUPPORTED_ANIMATIONS)!!
                .map { AnimationType.values()[it] }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_animation_type_options, container, false)
        recyclerView = v.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context!!, RecyclerView.HORIZONTAL, false)
        initAdapter()
        return v
    }

    /**
     * The position indexes supportedAnimations directly, so the list and the adapter must hold the
     * same order; notifyDataSetChanged redraws every row so the previous highlight clears.
     */
    override fun onItemClick(adapter: RecyclerView.Adapter<*>, v: View, position: Int, id: Long): Boolean {
        selectedIndex = position
        (adapter as AnimationTypeAdapter).selectedPosition = position
        adapter.notifyDataSetChanged()
        animationTypeListener?.onAnimationTypeChanged(supportedAnimations[position])
        return true
    }

    fun setAnimationTypeListener(animationTypeListener: AnimationTypeListener?) {
        this.animationTypeListener = animationTypeListener
    }

    /**
     * Needs the adapter built in onCreateView, since the lateinit throws before then; the new list
     * is kept in the fields, so a later view rebuild uses it too.
     */
    fun updateUI(selectedAnimationType: Int, supportedAnimations: List<AnimationType>) {
        selectedIndex = selectedAnimationType
        this.supportedAnimations = supportedAnimations
        adapter.updateAnimations(supportedAnimations, selectedIndex)
    }

    companion object {

        const val TAG = "AnimationTypeFragment"

        const val SELECTED_INDEX = "SELECTED_INDEX"
        const val SUPPORTED_ANIMATIONS = "SUPPORTED_ANIMATIONS"


        @JvmStatic
        fun newInstance(selectedIndex: Int, supportedAnimations: List<AnimationType>): AnimationTypeFragment {
            val fragment = AnimationTypeFragment()
            val args = Bundle()

            args.putInt(SELECTED_INDEX, selectedIndex)
            // Types travel as enum ordinals in an int array and rely on the same enum order when
            // they are read back.
            args.putIntArray(SUPPORTED_ANIMATIONS, supportedAnimations.map { it.ordinal }.toIntArray())

            fragment.arguments = args
            return fragment
        }
    }
}
