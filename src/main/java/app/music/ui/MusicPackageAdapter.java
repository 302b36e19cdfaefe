/*
 * Fills a RecyclerView list with music package cards. Each bound row tags its clickable views with
 * the package id and sends every click to the Context passed in, which must implement
 * View.OnClickListener. A row's look comes from three ids. selectedPackageId sets the state icon
 * and its tint. expandedPackageId sets the card height and whether the action button shows.
 * currentPackageId sets the title color, the icon and the card background. The two public ids are
 * plain fields, so a change shows only when each row is bound again.
 */
package app.music.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.data.MusicPackage;

import java.util.List;

import com.ixlevia.posters.R;

public class MusicPackageAdapter extends RecyclerView.Adapter<MusicPackageAdapter.MusicPackageViewHolder> {
    /**
     * -1 stands for no selection or expansion, because it is compared directly against package ids
     * in onBindViewHolder.
     */
    public int selectedPackageId = -1;
    public int expandedPackageId = -1;

    private Context context;
    private View.OnClickListener clickListener;
    private List<MusicPackage> packages;
    /**
     * Fixed at construction; nothing in the adapter changes it afterwards.
     */
    private int currentPackageId;

    /**
     * These colors and pixel heights are resolved once in the constructor, so binding does no
     * resource lookups for them.
     */
    private int selectedColor;
    private int selectedCardColor;
    private int normalTextColor;
    private int collapsedHeight;
    private int expandedHeight;

    public static class MusicPackageViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private AppCompatImageView iconView;
        private TextView titleView;
        private AppCompatImageView stateIcon;
        private ProgressBar progressBar;
        private Button actionButton;
        private View rootView;

        public MusicPackageViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.packageIcon);
            titleView = view.findViewById(R.id.packageTitle);
            stateIcon = view.findViewById(R.id.stateIcon);
            progressBar = view.findViewById(R.id.progressBar);
            cardView = view.findViewById(R.id.cardView);
            actionButton = view.findViewById(R.id.actionButton);
            rootView = view;
        }
    }

    public MusicPackageAdapter(Context context, int currentPackageId, List<MusicPackage> packages) {
        this.context = context;
        // The cast throws ClassCastException at construction if the context does not implement
        // View.OnClickListener.
        this.clickListener = (View.OnClickListener) context;
        this.packages = packages;
        this.currentPackageId = currentPackageId;
        selectedColor = ContextCompat.getColor(context, R.color.selected);
        selectedCardColor = ContextCompat.getColor(this.context, R.color.selectedCardBackground);
        normalTextColor = ContextCompat.getColor(this.context, R.color.normalText);
        collapsedHeight = this.context.getResources().getDimensionPixelSize(R.dimen.collapsedCardHeight);
        expandedHeight = this.context.getResources().getDimensionPixelSize(R.dimen.expandedCardHeight);

    }

    /**
     * Capitalize first symbol in title
     */
    private String capitalize(String title) {
        // Expects a non-empty title: an empty one makes charAt(0) throw. For example "jazz"
        // becomes "Jazz", and the rest of the string is left unchanged.
        StringBuilder capitalBuilder = new StringBuilder(title);
        capitalBuilder.setCharAt(0, Character.toUpperCase(capitalBuilder.charAt(0)));
        return capitalBuilder.toString();
    }

    /**
     * Linear scan returning the position of the first package with that id, or -1 when none
     * matches.
     */
    public int indexOfPackage(int packageId) {
        for (int i = 0; i < packages.size(); i++) {
            if (packages.get(i).getPackId() == packageId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(MusicPackageViewHolder holder, int position) {
        final ContentItem musicPackage = packages.get(position);

        // Every clickable view carries the package id as its tag, so the one shared listener can
        // tell which package was clicked by calling getTag on the view.
        holder.rootView.setTag(musicPackage.getPackId());
        holder.rootView.setOnClickListener(clickListener);
        holder.titleView.setTag(musicPackage.getPackId());
        holder.titleView.setOnClickListener(clickListener);
        holder.stateIcon.setTag(musicPackage.getPackId());
        holder.stateIcon.setOnClickListener(clickListener);
        holder.iconView.setTag(musicPackage.getPackId());
        holder.iconView.setOnClickListener(clickListener);
        holder.actionButton.setTag(musicPackage.getPackId());
        holder.actionButton.setOnClickListener(clickListener);


        holder.titleView.setText(capitalize(musicPackage.getTitle()));

        // The progress bar shows only for a package that is not installed and has a state above 0;
        // installed packages and state 0 or below hide it.
        if (musicPackage.isInstalled()) {
            holder.progressBar.setVisibility(View.GONE);
        } else if (musicPackage.getState() > 0) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(musicPackage.getProgress());
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }

        // Rows are recycled, so both branches set the icon and tint explicitly; a null tint list
        // clears a tint left from an earlier row.
        if (musicPackage.getPackId() == selectedPackageId) {
            holder.stateIcon.setImageResource(R.drawable.selectedStateIcon);
            ImageViewCompat.setImageTintList(holder.stateIcon, ColorStateList.valueOf(selectedColor));
        } else {
            holder.stateIcon.setImageResource(R.drawable.defaultStateIcon);
            ImageViewCompat.setImageTintList(holder.stateIcon, null);
        }

        // Layout params are changed only when the card's current height differs from the target. A
        // view not yet laid out reports height 0, so it still gets its height set.
        if (musicPackage.getPackId() == expandedPackageId && holder.cardView.getHeight() != expandedHeight) {
            ViewGroup.LayoutParams params = holder.cardView.getLayoutParams();
            params.height = expandedHeight;
            holder.cardView.setLayoutParams(params);
        } else if (musicPackage.getPackId() != expandedPackageId && holder.cardView.getHeight() != collapsedHeight) {
            ViewGroup.LayoutParams params = holder.cardView.getLayoutParams();
            params.height = collapsedHeight;
            holder.cardView.setLayoutParams(params);
        }

        // The action button appears only on the expanded card.
        holder.actionButton.setVisibility(musicPackage.getPackId() == expandedPackageId ? View.VISIBLE : View.GONE);

        // Both branches reset visibility, text color, icon tint and card background, so a recycled
        // holder does not keep the highlight of the current package.
        if (musicPackage.getPackId() == currentPackageId) {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.titleView.setTextColor(selectedColor);
            ImageViewCompat.setImageTintList(holder.iconView, ColorStateList.valueOf(selectedColor));
            holder.cardView.setCardBackgroundColor(selectedCardColor);
        } else {
            holder.iconView.setVisibility(View.GONE);
            holder.titleView.setTextColor(normalTextColor);
            ImageViewCompat.setImageTintList(holder.iconView, ColorStateList.valueOf(Color.BLACK));
            holder.cardView.setCardBackgroundColor(Color.TRANSPARENT);
        }

        // Stripes alternate by adapter position: 0, 2, 4 get the even color and 1, 3, 5 the odd
        // one.
        if (position % 2 == 0) {
            holder.rootView.setBackgroundColor(ContextCompat.getColor(context, R.color.evenRowBackground));
        } else {
            holder.rootView.setBackgroundColor(ContextCompat.getColor(context, R.color.oddRowBackground));
        }
    }

    @Override
    public MusicPackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent gives the item correct layout params; attachToRoot is false
        // because RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.musicPackageItem, parent, false);
        return new MusicPackageViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

}
