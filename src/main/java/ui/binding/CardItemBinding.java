/*
 * Binds the card_item layout. inflate builds the view tree without attaching it, adds it to the
 * parent when asked, and passes it to bind. bind looks up the icon and label children by ID and
 * wraps them with the CardView root. A binding is created only once both children are found;
 * otherwise bind throws an exception naming the missing ID.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

public final class CardItemBinding implements ViewBinding {
    @NonNull
    private final CardView rootView;

    @NonNull
    public final AppCompatImageView iconImage;

    @NonNull
    public final TextView labelText;

    private CardItemBinding(
            @NonNull CardView rootView,
            @NonNull AppCompatImageView iconImage,
            @NonNull TextView labelText
    ) {
        this.rootView = rootView;
        this.iconImage = iconImage;
        this.labelText = labelText;
    }

    @NonNull
    public static CardItemBinding bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress, so the exception after the nested checks names
        // the first child not found, such as text_view when only icon_image exists.
        int id;

        id = R.id.icon_image;
        AppCompatImageView iconImage = ViewBindings.findChildViewById(rootView, id);
        if (iconImage != null) {
            id = R.id.text_view;
            TextView labelText = ViewBindings.findChildViewById(rootView, id);
            if (labelText != null) {
                // The root is cast only after both children are found; a root that is not a
                // CardView fails here with a ClassCastException.
                return new CardItemBinding((CardView) rootView, iconImage, labelText);
            }
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static CardItemBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing false keeps the parent's layout parameters but leaves attachment to the addView
        // below; when attachToParent is true, parent must be non-null because addView is called on
        // it.
        View root = inflater.inflate(R.layout.card_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }
}
