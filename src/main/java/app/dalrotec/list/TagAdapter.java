/*
 * Shows tags as text chips and forwards taps and long presses, together with the current category,
 * to a TagClickListener taken from the Context. Each bound view carries its Tag as its view tag,
 * which the click handlers read back. In single-select mode one position is marked selected and a
 * tap moves the mark. Otherwise, when showDefaultItem is set, the "all" category tag uses a
 * separate plain layout. Colored chips take their background and text colors when the holder is
 * created.
 */
package app.dalrotec.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.photostudio.data.Tag;
import com.ixlevia.photostudio.utils.PackRepository;
import com.ixlevia.photostudio.utils.TextFormatter;
import com.ixlevia.photostudio.visual.components.TagLayout;

import java.util.ArrayList;
import java.util.List;

import app.miniature.ListItemViewHolder;
import com.ixlevia.posters.R;

public class TagAdapter extends RecyclerView.Adapter<ListItemViewHolder<Tag>> implements View.OnClickListener, View.OnLongClickListener {
	private final List<Tag> items;
	private final LayoutInflater inflater;
	private final int backgroundResId;

	/**
	 * Passed back with every tap and long press; it stays null until setCategory is called.
	 */
	private String category = null;
	/**
	 * Read only when a holder is created, so it must be set before the first rows are laid out.
	 * textColorList wins over textColor when both are set.
	 */
	public Integer textColor = null;
	public ColorStateList textColorList = null;
	private boolean showDefaultItem;
	private TagLayout.TagClickListener listener;
	private final boolean singleSelect;
	/**
	 * -1 means nothing is selected. The value is only used when singleSelect is true.
	 */
	private int selectedPosition;

	static class ColoredTagViewHolder extends ListItemViewHolder<Tag> {
		TextView label;

		ColoredTagViewHolder(View view, int backgroundResId, Integer textColor, ColorStateList textColorList, View.OnClickListener listener) {
			super(view);
			label = (TextView) view;
			label.setOnClickListener(listener);
			// The cast holds because the listener passed in is the adapter, which implements both
			// interfaces.
			label.setOnLongClickListener((View.OnLongClickListener) listener);
			if (textColorList != null) {
				label.setTextColor(textColorList);
			} else if (textColor != null) {
				label.setTextColor(textColor);
			}
			Context context = view.getContext();
			// A fresh drawable is loaded for each holder using the view's theme.
			Drawable background = ResourcesCompat.getDrawable(context.getResources(), backgroundResId, context.getTheme());
			label.setBackground(background);
		}

		@Override
		public void bind(Tag obj) {
			label.setTag(obj);
			label.setText(TextFormatter.format(obj.getDisplayName()));
		}
	}

	static class TagViewHolder extends ListItemViewHolder<Tag> {
		TextView label;

		TagViewHolder(View itemView, View.OnClickListener listener) {
			super(itemView);
			label = (TextView) itemView;
			label.setOnClickListener(listener);
			label.setOnLongClickListener((View.OnLongClickListener) listener);
		}

		@Override
		public void bind(Tag obj) {
			label.setTag(obj);
			label.setText(TextFormatter.format(obj.getDisplayName()));
		}
	}

	public TagAdapter(Context context, int backgroundResId, boolean singleSelect, int selectedPosition) {
		items = new ArrayList<>();
		inflater = LayoutInflater.from(context);
		// The listener is only set when the Context implements TagClickListener. Otherwise clicks
		// only update the selection.
		if (context instanceof TagLayout.TagClickListener) {
			listener = (TagLayout.TagClickListener) context;
		}
		this.backgroundResId = backgroundResId;
		this.singleSelect = singleSelect;
		this.selectedPosition = selectedPosition;
	}

	public TagAdapter(Context context, int backgroundResId) {
		this(context, backgroundResId, false, -1);
	}

	@Override
	public void onBindViewHolder(@NonNull ListItemViewHolder<Tag> holder, int position) {
		holder.bind(items.get(position));
		if (singleSelect) {
			holder.itemView.setSelected(selectedPosition == position);
		}
	}

	@NonNull
	@Override
	public ListItemViewHolder<Tag> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Type 1 comes from getItemViewType and uses the default layout, with no custom background
		// or text colors.
		if (viewType == 1) {
			View view = inflater.inflate(R.layout.tagDefaultItem, parent, false);
			return new TagViewHolder(view, this);
		}
		View v = inflater.inflate(R.layout.tagItem, parent, false);
		return new ColoredTagViewHolder(v, backgroundResId, textColor, textColorList, this);
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void selectItem(Tag tag) {
		// indexOf relies on Tag equality. A tag that is not found gives -1 and clears the
		// selection. The old position is not tracked, so every row is rebound.
		selectedPosition = items.indexOf(tag);
		notifyDataSetChanged();
	}

	/**
	 * The contents are copied into the adapter's own list.
	 */
	public void setItems(@NonNull List<Tag> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	public void setShowDefaultItem(boolean showDefaultItem) {
		this.showDefaultItem = showDefaultItem;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		if (!singleSelect) {
			// Type 1 only when single-select is off, showDefaultItem is set and the tag id equals
			// ALL_CATEGORY; every other case is type 0.
			return !showDefaultItem || !PackRepository.ALL_CATEGORY.equals(items.get(position).getId()) ? 0 : 1;
		}
		return 0;
	}

	@Override
	public void onClick(View v) {
		if (singleSelect) {
			Tag tag = (Tag) v.getTag();
			// The selection is updated before the listener is called.
			selectedPosition = items.indexOf(tag);
			notifyDataSetChanged();
		}
		if (listener != null && v.getTag() != null)
			listener.onTagClick((Tag) v.getTag(), category);
	}

	@Override
	public boolean onLongClick(View v) {
		if (listener != null && v.getTag() != null) {
			listener.onTagLongClick((Tag) v.getTag(), category);
			// Returning true consumes the long press, so no ordinary click follows it.
			return true;
		}
		return false;
	}
}
