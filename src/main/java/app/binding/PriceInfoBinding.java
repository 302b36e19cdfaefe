/*
 * Holds five TextViews of a price display, found under a ConstraintLayout root: a month price, a
 * month label, a price, a status and a total price. Only bind is offered, so the caller passes a
 * view that is already inflated or included. bind checks the five IDs in a fixed order and throws
 * naming the first one absent.
 */
package app.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixlevia.posters.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class PriceInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView monthPriceText;

  @NonNull
  public final TextView monthText;

  @NonNull
  public final TextView priceText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView totalPriceText;

  private PriceInfoBinding(@NonNull ConstraintLayout rootView, @NonNull TextView monthPriceText,
      @NonNull TextView monthText, @NonNull TextView priceText, @NonNull TextView statusText,
      @NonNull TextView totalPriceText) {
    this.rootView = rootView;
    this.monthPriceText = monthPriceText;
    this.monthText = monthText;
    this.priceText = priceText;
    this.statusText = statusText;
    this.totalPriceText = totalPriceText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PriceInfoBinding bind(@NonNull View rootView) {
    // The first missing view breaks out and is reported by its resource name.
    int id;
    missingId: {
      // The IDs mix naming styles (month_price_text_view, priceTextView, status) and differ from
      // the field names. Only these constants decide which view each field receives.
      id = R.id.month_price_text_view;
      TextView monthPriceText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (monthPriceText == null) {
        break missingId;
      }

      id = R.id.month_text_view;
      TextView monthText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (monthText == null) {
        break missingId;
      }

      id = R.id.priceTextView;
      TextView priceText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (priceText == null) {
        break missingId;
      }

      // On the failure path, if the first three are found and status is not, id equals R.id.status
      // when the block is left, and the message ends with id/status.
      id = R.id.status;
      TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.total_price_text_view;
      TextView totalPriceText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (totalPriceText == null) {
        break missingId;
      }

      // The root is cast last, so a missing child is reported before a root that is not a
      // ConstraintLayout would throw ClassCastException.
      return new PriceInfoBinding((ConstraintLayout) rootView, monthPriceText, monthText,
          priceText, statusText, totalPriceText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
