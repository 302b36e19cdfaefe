package app.ui.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.utils.PackAvailability
import com.ixlevia.posters.utils.PackageDiffCallback
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.loadImage
import app.context.StudioLib

/**
 * The adapter is the click target for every image and forwards clicks to clickListener. Each
 * image's id is its pack id, so the receiver can identify the pack from v.id.
 */
class PackageAdapter(private val context: Context) : RecyclerView.Adapter<PackageAdapter.PackageViewHolder>(), View.OnClickListener {
    private val packages = mutableListOf<AppPackage>()
    private var selectedId: Int = -1
    private var clickListener: View.OnClickListener? = null

    override fun onBindViewHolder(holder: PackageViewHolder, position: Int) {
        holder.bind(packages[position])
    }

    override fun onBindViewHolder(holder: PackageViewHolder, position: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            for (pl in payloads) {
                // Only this payload toggles the mark, and any other payload is ignored.
                if ("SELECTION_PAYLOAD" == pl) holder.setSelected(selectedId == packages[position].id)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageViewHolder {
        val view = View.inflate(context, R.layout.square_card_image_view_with_mark, null)
        return PackageViewHolder(view)
    }

    override fun getItemCount(): Int = packages.size

    override fun onClick(v: View) {
        clickListener?.onClick(v)
    }

    fun submitPackages(items: List<AppPackage>) {
        // The diff is computed against the old contents, so packages must be replaced only after
        // this call.
        val diff = DiffUtil.calculateDiff(PackageDiffCallback(this.packages, items))
        diff.dispatchUpdatesTo(this)
        this.packages.clear()
        this.packages.addAll(items)
    }

    fun setOnItemClickListener(listener: View.OnClickListener?) {
        this.clickListener = listener
    }

    fun indexOfId(id: Int): Int {
        packages.forEachIndexed { index, appPackage ->
            if (appPackage.id == id) return index
        }
        return -1
    }

    fun getSelectedId(): Int = selectedId

    /**
     * Unmarks the previously selected row and marks the new one through a payload. -1 means
     * nothing is selected.
     */
    fun setSelectedId(value: Int) {
        val previousSelectedId = selectedId
        if (previousSelectedId != -1) {
            notifyItemChanged(indexOfId(previousSelectedId), "SELECTION_PAYLOAD")
        }
        selectedId = value
        if (value != -1) {
            notifyItemChanged(indexOfId(value), "SELECTION_PAYLOAD")
        }
    }

    inner class PackageViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val imageView: ImageView = view.findViewById(R.id.image_view)
        private val markView: ImageView = view.findViewById(R.id.mark_view)
        private val playIconView: ImageView = view.findViewById(R.id.play_icon)

        init {
            imageView.setOnClickListener(this@PackageAdapter)
        }

        fun bind(pack: AppPackage) {
            // The pack id doubles as the view id, which is how onClick identifies the pack.
            imageView.id = pack.id
            imageView.loadImage(StudioLib.getApiClient().getPackImageUrl(pack), R.drawable.ic_ps_placeholder, usePreview = true, showNewLabel = PosterPackManager.isBizStyleId(pack.id))
            setSelected(getSelectedId() == pack.id)
            playIconView.isVisible = PackAvailability.isVideoOrPhotobookPack(pack.id)
        }

        fun setSelected(isSelected: Boolean) {
            markView.isVisible = isSelected
        }
    }
}
