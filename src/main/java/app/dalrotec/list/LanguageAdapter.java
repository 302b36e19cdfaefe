/*
 * Lists language icons for the locales of a content item and highlights one of them as selected.
 * The constructor first builds (drawable id, locale) pairs, keeping only locales that have a
 * matching ic_lang_ drawable, and then picks the entry that matches the STICKER_LANG2
 * remote-config value. Each bound row stores its adapter position as a view tag, and onClick
 * passes that position to the listener. The caller moves the highlight with setSelectedPosition.
 */
package app.dalrotec.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.utils.ResourceUtils;
import com.ixlevia.photostudio.visual.components.OnRecyclerViewItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.context.StudioLib;
import app.miniature.ListItemViewHolder;
import com.ixlevia.posters.R;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> implements View.OnClickListener {
    /**
     * first is the drawable resource id and second is the locale code. The order follows
     * getStickerLocales, with unmatched locales dropped.
     */
    private List<Pair<Integer, String>> languages;
    private LayoutInflater inflater;
    private int selectedPosition;
    private int highlightColor;
    private OnRecyclerViewItemClickListener listener;

    public LanguageAdapter(Context context, ContentItem<?> contentItem) {
        highlightColor = ResourceUtils.getThemeColor(context, R.attr.selectionColor);
        inflater = LayoutInflater.from(context);
        loadLanguages(contentItem);
        selectCurrentLanguage();
    }

    /**
     * Compares against each entry's locale code. If none matches, selectedPosition keeps its
     * default of 0, so the first icon is highlighted.
     */
    private void selectCurrentLanguage() {
        String currentLanguage = StudioLib.getRemoteConfig().getString("STICKER_LANG2");
        int i = 0;
        for (Pair<Integer, String> l : languages) {
            if (currentLanguage.equals(l.second)) {
                selectedPosition = i;
                break;
            }
            i++;
        }
    }

    private void loadLanguages(ContentItem<?> pack) {
        languages = new ArrayList<>();
        for (String locale : pack.getStickerLocales()) {
            // Locale "de" looks up the drawable "ic_lang_de". Locale.US keeps the formatting
            // independent of the device locale, and a result of 0 means no such drawable, so that
            // locale is skipped.
            int resId = ResourceUtils.getResourceId(String.format(Locale.US, "ic_lang_%s", locale), "drawable");
            if (resId > 0) {
                languages.add(new Pair<>(resId, locale));
            }
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    class LanguageViewHolder extends ListItemViewHolder<Pair<Integer, String>> {
        ImageView iconView;

        LanguageViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.languageIcon);
            // One listener is attached when the holder is created, and the adapter handles clicks
            // for every row.
            itemView.setOnClickListener(LanguageAdapter.this);
        }

        @Override
        public void bind(Pair<Integer, String> language) {
            int index = getAdapterPosition();

            // The plain tag holds the position that onClick reads back. The keyed tag keeps the
            // locale code on the view.
            itemView.setTag(index);
            itemView.setTag(R.id.languageTag, language.second);
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(language.first);
            iconView.setId(index);
            // The background is set in both branches because a reused holder may still carry the
            // highlight from a row it showed before.
            if (index == selectedPosition) {
                iconView.setBackgroundColor(highlightColor);
            } else {
                iconView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @NonNull
    @Override
    public LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.languageItem, null);
        return new LanguageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
        holder.bind(languages.get(position));
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public void onClick(View v) {
        // This is the adapter position stored at the row's last bind.
        Integer position = (Integer) v.getTag();
        if (listener != null) {
            listener.onRecyclerViewItemClick(this, v, position, v.getId());
        }
    }

    public void setListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Rebinds every row so the old highlight is cleared and the new one is drawn.
        notifyDataSetChanged();
    }
}
