/*
 * Binds the views of the fragment_text_list_options_with_columns layout to typed final fields, so
 * callers can reach them without their own lookups. inflate builds the layout and hands its root
 * to bind; bind can also be called on a root that was inflated elsewhere. bind resolves each id in
 * a fixed order inside one labeled block and builds the object only when every lookup succeeds, so
 * a binding is either complete or not made at all. The first id that cannot be found is turned
 * into its resource name and thrown in a NullPointerException.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;
import com.ixlevia.posters.ui.view.ShadowView;
import com.shawnlin.numberpicker.NumberPicker;

/**
 * Holds one reference per bound view plus the root. The references cannot be reassigned once bind
 * returns, but the views they point to are live and can still be changed through them.
 */
public final class TextListOptionsBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is private, so callers reach the root through getRoot or through the
   * public root field, which hold the same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView alignHorizontal;

  @NonNull
  public final AppCompatImageView alignVertical;

  @NonNull
  public final AppCompatImageView changeTextList;

  @NonNull
  public final AppCompatImageView firstColumnCollapse;

  @NonNull
  public final TextView firstColumnFontView;

  @NonNull
  public final ConstraintLayout firstColumnFonts;

  /**
   * Guidelines are ConstraintLayout helpers, but they are bound like any other child, and a
   * missing one fails bind in the same way.
   */
  @NonNull
  public final Guideline guidelineCenterV;

  @NonNull
  public final Guideline guidelineTopH;

  /**
   * The lettersSpacing group is made of the lettersSpacing image, this NumberPicker and
   * lettersProgressBar, all looked up separately next to lettersSpacingLayout; nothing in this
   * class links the picker's value to the seek bar's.
   */
  @NonNull
  public final NumberPicker lettersNumberPicker;

  @NonNull
  public final AppCompatSeekBar lettersProgressBar;

  @NonNull
  public final AppCompatImageView lettersSpacing;

  @NonNull
  public final ConstraintLayout lettersSpacingLayout;

  /**
   * Same pattern as the letters group: the picker, linesProgressBar and linesSpacing are bound
   * independently, and any syncing between them is left to callers.
   */
  @NonNull
  public final NumberPicker linesNumberPicker;

  @NonNull
  public final AppCompatSeekBar linesProgressBar;

  @NonNull
  public final AppCompatImageView linesSpacing;

  @NonNull
  public final ConstraintLayout linesSpacingLayout;

  @NonNull
  public final AppCompatImageView listCollapse;

  /**
   * Same object as rootView: bind casts the root rather than searching for it, because
   * findChildViewById looks only at the root's descendants, never at the root itself.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final AppCompatImageView rotate;

  @NonNull
  public final AppCompatImageView secondColumnCollapse;

  @NonNull
  public final TextView secondColumnFontView;

  @NonNull
  public final ConstraintLayout secondColumnFonts;

  /**
   * ShadowView is an app view class. The view with id shadow must be that type, or the assignment
   * in bind throws ClassCastException instead of taking the missing-id path.
   */
  @NonNull
  public final ShadowView shadow;

  @NonNull
  public final TextView textFontView;

  @NonNull
  public final AppCompatImageView textListAlignment;

  @NonNull
  public final AppCompatImageView textListBorder;

  @NonNull
  public final AppCompatImageView textListChangeCase;

  @NonNull
  public final AppCompatImageView textListColor;

  @NonNull
  public final ConstraintLayout textListFonts;

  @NonNull
  public final AppCompatImageView textListWithBorder;

  @NonNull
  public final AppCompatImageView textListWithDots;

  @NonNull
  public final AppCompatImageView textListWithUnderline;

  @NonNull
  public final AppCompatImageView textSize;

  @NonNull
  public final ConstraintLayout textSizeLayout;

  /**
   * Third picker and seek bar pair, grouped with the textSize image under textSizeLayout; as with
   * the others, the binding only stores the references.
   */
  @NonNull
  public final NumberPicker textSizeNumberPicker;

  @NonNull
  public final AppCompatSeekBar textSizeProgress;

  /**
   * Private, so bind is the only way to build an instance. Arguments follow the field order, and
   * many share the type AppCompatImageView, so swapping two of them would still compile but would
   * wire the wrong views to the fields.
   */
  private TextListOptionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView alignHorizontal, @NonNull AppCompatImageView alignVertical,
      @NonNull AppCompatImageView changeTextList, @NonNull AppCompatImageView firstColumnCollapse,
      @NonNull TextView firstColumnFontView, @NonNull ConstraintLayout firstColumnFonts,
      @NonNull Guideline guidelineCenterV, @NonNull Guideline guidelineTopH,
      @NonNull NumberPicker lettersNumberPicker, @NonNull AppCompatSeekBar lettersProgressBar,
      @NonNull AppCompatImageView lettersSpacing,
      @NonNull ConstraintLayout lettersSpacingLayout, @NonNull NumberPicker linesNumberPicker,
      @NonNull AppCompatSeekBar linesProgressBar, @NonNull AppCompatImageView linesSpacing,
      @NonNull ConstraintLayout linesSpacingLayout, @NonNull AppCompatImageView listCollapse,
      @NonNull ConstraintLayout root, @NonNull AppCompatImageView rotate,
      @NonNull AppCompatImageView secondColumnCollapse,
      @NonNull TextView secondColumnFontView, @NonNull ConstraintLayout secondColumnFonts,
      @NonNull ShadowView shadow, @NonNull TextView textFontView,
      @NonNull AppCompatImageView textListAlignment,
      @NonNull AppCompatImageView textListBorder,
      @NonNull AppCompatImageView textListChangeCase, @NonNull AppCompatImageView textListColor,
      @NonNull ConstraintLayout textListFonts,
      @NonNull AppCompatImageView textListWithBorder,
      @NonNull AppCompatImageView textListWithDots,
      @NonNull AppCompatImageView textListWithUnderline, @NonNull AppCompatImageView textSize,
      @NonNull ConstraintLayout textSizeLayout, @NonNull NumberPicker textSizeNumberPicker,
      @NonNull AppCompatSeekBar textSizeProgress) {
    this.rootView = rootView;
    this.alignHorizontal = alignHorizontal;
    this.alignVertical = alignVertical;
    this.changeTextList = changeTextList;
    this.firstColumnCollapse = firstColumnCollapse;
    this.firstColumnFontView = firstColumnFontView;
    this.firstColumnFonts = firstColumnFonts;
    this.guidelineCenterV = guidelineCenterV;
    this.guidelineTopH = guidelineTopH;
    this.lettersNumberPicker = lettersNumberPicker;
    this.lettersProgressBar = lettersProgressBar;
    this.lettersSpacing = lettersSpacing;
    this.lettersSpacingLayout = lettersSpacingLayout;
    this.linesNumberPicker = linesNumberPicker;
    this.linesProgressBar = linesProgressBar;
    this.linesSpacing = linesSpacing;
    this.linesSpacingLayout = linesSpacingLayout;
    this.listCollapse = listCollapse;
    this.root = root;
    this.rotate = rotate;
    this.secondColumnCollapse = secondColumnCollapse;
    this.secondColumnFontView = secondColumnFontView;
    this.secondColumnFonts = secondColumnFonts;
    this.shadow = shadow;
    this.textFontView = textFontView;
    this.textListAlignment = textListAlignment;
    this.textListBorder = textListBorder;
    this.textListChangeCase = textListChangeCase;
    this.textListColor = textListColor;
    this.textListFonts = textListFonts;
    this.textListWithBorder = textListWithBorder;
    this.textListWithDots = textListWithDots;
    this.textListWithUnderline = textListWithUnderline;
    this.textSize = textSize;
    this.textSizeLayout = textSizeLayout;
    this.textSizeNumberPicker = textSizeNumberPicker;
    this.textSizeProgress = textSizeProgress;
  }

  /**
   * Narrows the View return type of ViewBinding to ConstraintLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates against parent with attachToRoot false, so the inflater can build layout params from
   * parent without attaching the view. It then adds the view itself only when attachToParent is
   * true, which requires a non-null parent because addView is called on it.
   */
  @NonNull
  public static TextListOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_text_list_options_with_columns, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Every inflated root goes through bind, so a layout that lacks a required id fails here
    // rather than later when a field is used.
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout, since it is cast both for root and for the constructor
   * call. Views are found by id among its descendants, so any view hierarchy with those ids and
   * types binds, not only one made by inflate.
   */
  @NonNull
  public static TextListOptionsBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, when a break leaves the block, it still holds the id of the
    // view that failed.
    int id;
    // Leaving this block means the view with the current id is missing.
    missingId: {
      // Each lookup returns null when no descendant has the id. The generic result is cast to the
      // declared type on assignment, so a view of the wrong class throws ClassCastException
      // instead of breaking out of the block.
      id = R.id.align_horizontal;
      AppCompatImageView alignHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (alignHorizontal == null) {
        break missingId;
      }

      id = R.id.align_vertical;
      AppCompatImageView alignVertical = ViewBindings.findChildViewById(rootView, id);
      if (alignVertical == null) {
        break missingId;
      }

      id = R.id.changeTextList;
      AppCompatImageView changeTextList = ViewBindings.findChildViewById(rootView, id);
      if (changeTextList == null) {
        break missingId;
      }

      id = R.id.firstColumnCollapse;
      AppCompatImageView firstColumnCollapse = ViewBindings.findChildViewById(rootView, id);
      if (firstColumnCollapse == null) {
        break missingId;
      }

      // If several descendants share an id, findViewById returns the first one met in its
      // depth-first search, so the bound view depends on the order of the layout.
      id = R.id.firstColumnFontView;
      TextView firstColumnFontView = ViewBindings.findChildViewById(rootView, id);
      if (firstColumnFontView == null) {
        break missingId;
      }

      id = R.id.firstColumnFonts;
      ConstraintLayout firstColumnFonts = ViewBindings.findChildViewById(rootView, id);
      if (firstColumnFonts == null) {
        break missingId;
      }

      id = R.id.guideline_center_v;
      Guideline guidelineCenterV = ViewBindings.findChildViewById(rootView, id);
      if (guidelineCenterV == null) {
        break missingId;
      }

      id = R.id.guideline_top_h;
      Guideline guidelineTopH = ViewBindings.findChildViewById(rootView, id);
      if (guidelineTopH == null) {
        break missingId;
      }

      id = R.id.lettersNumberPicker;
      NumberPicker lettersNumberPicker = ViewBindings.findChildViewById(rootView, id);
      if (lettersNumberPicker == null) {
        break missingId;
      }

      id = R.id.lettersProgressBar;
      AppCompatSeekBar lettersProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (lettersProgressBar == null) {
        break missingId;
      }

      id = R.id.lettersSpacing;
      AppCompatImageView lettersSpacing = ViewBindings.findChildViewById(rootView, id);
      if (lettersSpacing == null) {
        break missingId;
      }

      id = R.id.lettersSpacingLayout;
      ConstraintLayout lettersSpacingLayout = ViewBindings.findChildViewById(rootView, id);
      if (lettersSpacingLayout == null) {
        break missingId;
      }

      id = R.id.linesNumberPicker;
      NumberPicker linesNumberPicker = ViewBindings.findChildViewById(rootView, id);
      if (linesNumberPicker == null) {
        break missingId;
      }

      id = R.id.linesProgressBar;
      AppCompatSeekBar linesProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (linesProgressBar == null) {
        break missingId;
      }

      id = R.id.linesSpacing;
      AppCompatImageView linesSpacing = ViewBindings.findChildViewById(rootView, id);
      if (linesSpacing == null) {
        break missingId;
      }

      id = R.id.linesSpacingLayout;
      ConstraintLayout linesSpacingLayout = ViewBindings.findChildViewById(rootView, id);
      if (linesSpacingLayout == null) {
        break missingId;
      }

      id = R.id.listCollapse;
      AppCompatImageView listCollapse = ViewBindings.findChildViewById(rootView, id);
      if (listCollapse == null) {
        break missingId;
      }

      // Cast rather than looked up, since the root is not its own child. Because it sits between
      // lookups, a root that is not a ConstraintLayout fails here only after every earlier id was
      // found; if an earlier id is missing, that id is reported instead.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.rotate;
      AppCompatImageView rotate = ViewBindings.findChildViewById(rootView, id);
      if (rotate == null) {
        break missingId;
      }

      id = R.id.secondColumnCollapse;
      AppCompatImageView secondColumnCollapse = ViewBindings.findChildViewById(rootView, id);
      if (secondColumnCollapse == null) {
        break missingId;
      }

      id = R.id.secondColumnFontView;
      TextView secondColumnFontView = ViewBindings.findChildViewById(rootView, id);
      if (secondColumnFontView == null) {
        break missingId;
      }

      id = R.id.secondColumnFonts;
      ConstraintLayout secondColumnFonts = ViewBindings.findChildViewById(rootView, id);
      if (secondColumnFonts == null) {
        break missingId;
      }

      id = R.id.shadow;
      ShadowView shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.textFontView;
      TextView textFontView = ViewBindings.findChildViewById(rootView, id);
      if (textFontView == null) {
        break missingId;
      }

      id = R.id.textListAlignment;
      AppCompatImageView textListAlignment = ViewBindings.findChildViewById(rootView, id);
      if (textListAlignment == null) {
        break missingId;
      }

      id = R.id.textListBorder;
      AppCompatImageView textListBorder = ViewBindings.findChildViewById(rootView, id);
      if (textListBorder == null) {
        break missingId;
      }

      id = R.id.textListChangeCase;
      AppCompatImageView textListChangeCase = ViewBindings.findChildViewById(rootView, id);
      if (textListChangeCase == null) {
        break missingId;
      }

      id = R.id.textListColor;
      AppCompatImageView textListColor = ViewBindings.findChildViewById(rootView, id);
      if (textListColor == null) {
        break missingId;
      }

      id = R.id.textListFonts;
      ConstraintLayout textListFonts = ViewBindings.findChildViewById(rootView, id);
      if (textListFonts == null) {
        break missingId;
      }

      id = R.id.textListWithBorder;
      AppCompatImageView textListWithBorder = ViewBindings.findChildViewById(rootView, id);
      if (textListWithBorder == null) {
        break missingId;
      }

      id = R.id.textListWithDots;
      AppCompatImageView textListWithDots = ViewBindings.findChildViewById(rootView, id);
      if (textListWithDots == null) {
        break missingId;
      }

      id = R.id.textListWithUnderline;
      AppCompatImageView textListWithUnderline = ViewBindings.findChildViewById(rootView, id);
      if (textListWithUnderline == null) {
        break missingId;
      }

      id = R.id.textSize;
      AppCompatImageView textSize = ViewBindings.findChildViewById(rootView, id);
      if (textSize == null) {
        break missingId;
      }

      id = R.id.textSizeLayout;
      ConstraintLayout textSizeLayout = ViewBindings.findChildViewById(rootView, id);
      if (textSizeLayout == null) {
        break missingId;
      }

      id = R.id.textSizeNumberPicker;
      NumberPicker textSizeNumberPicker = ViewBindings.findChildViewById(rootView, id);
      if (textSizeNumberPicker == null) {
        break missingId;
      }

      // Last lookup. The order only decides which id is reported when several are missing: the
      // first missing one in this sequence is named.
      id = R.id.textSizeProgress;
      AppCompatSeekBar textSizeProgress = ViewBindings.findChildViewById(rootView, id);
      if (textSizeProgress == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. rootView is passed twice, once for the private
      // rootView and once for the public root field.
      return new TextListOptionsBinding((ConstraintLayout) rootView, alignHorizontal,
          alignVertical, changeTextList, firstColumnCollapse, firstColumnFontView,
          firstColumnFonts, guidelineCenterV, guidelineTopH, lettersNumberPicker,
          lettersProgressBar, lettersSpacing, lettersSpacingLayout, linesNumberPicker,
          linesProgressBar, linesSpacing, linesSpacingLayout, listCollapse, root, rotate,
          secondColumnCollapse, secondColumnFontView, secondColumnFonts, shadow, textFontView,
          textListAlignment, textListBorder, textListChangeCase, textListColor, textListFonts,
          textListWithBorder, textListWithDots, textListWithUnderline, textSize, textSizeLayout,
          textSizeNumberPicker, textSizeProgress);
    }
    // Example: if align_horizontal through textListChangeCase are found but textListColor is not,
    // id still holds R.id.textListColor, and the name has the form package:id/textListColor.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked NullPointerException, so callers need no throws clause; the message
    // carries the readable resource name rather than the raw int id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
