/*
 * Shows a dialog hosting a TextStyleFragment of text templates and reports the user's choice to a
 * ReadyTextDialogListener. The blurred-background flag travels in the arguments bundle:
 * newInstance sets it, setArguments reads it, and onViewCreated applies it. onViewCreated either
 * adds a new child fragment or wires up one already in the container, and a view-created listener
 * wires any child whose view appears later. Picking a template copies it, forwards it, stores its
 * position in remote config for the next scroll, and dismisses.
 */
package com.ixlevia.photostudio.visual.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.FragmentExtensionsKt;
import com.ixlevia.photostudio.utils.TextCookieCache;

import app.dalrotec.list.TextTemplateAdapter;
import app.context.StudioLib;
import app.listeners.CustomScrollBarListener;
import com.ixlevia.posters.R;

public class ReadyTextDialog extends DialogFragment implements OnRecyclerViewItemClickListener, TextTemplateAdapter.TextTemplateListener, CustomScrollBarListener {
  public static final String TAG = "ReadyTextDialog";

  private static final String ARG_USE_BLURRED_BG = "ARG_USE_BLURRED_BG";

  /**
   * May be set by the newInstance overloads or taken from the host context in onViewCreated, which
   * replaces any set value; onDestroyView clears it, so every callback checks for null.
   */
  private ReadyTextDialogListener listener;

  private boolean useBlurredBg;
  private ImageView bgView;

  public static ReadyTextDialog newInstance(boolean useBlurredBg) {
    final var args = new Bundle();
    args.putBoolean(ARG_USE_BLURRED_BG, useBlurredBg);
    final var fragment = new ReadyTextDialog();
    fragment.setArguments(args);
    return fragment;
  }

  public static ReadyTextDialog newInstance(ReadyTextDialogListener listener) {
    return newInstance(false, listener);
  }

  /**
   * The listener is set on the instance and is not stored in the bundle.
   */
  public static ReadyTextDialog newInstance(boolean useBlurredBg, ReadyTextDialogListener listener) {
    final ReadyTextDialog fragment = newInstance(useBlurredBg);
    fragment.setListener(listener);
    return fragment;
  }

  /**
   * If the container holds no TextStyleFragment, a new one is added and wired later by the
   * view-created listener; an existing one is wired and scrolled here directly.
   */
  private void setupTextStyleFragment() {
    var fragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);
    if (!(fragment instanceof TextStyleFragment)) {
      final int bgColor = -1;
      final int originItemIndex = -5;
      final int currentTab = 0;
      final int columns = getResources().getInteger(R.integer.text_style_columns);
      final var args = TextStyleFragment.createBundle(originItemIndex, currentTab, bgColor, null, columns, false);
      // The commit is scheduled rather than run at once, so the listener registered right after
      // this call in onViewCreated is in place when the new child's view is created.
      getChildFragmentManager().beginTransaction().add(R.id.fragment_container, TextStyleFragment.newInstance(args)).commitAllowingStateLoss();
    } else {
      TextStyleFragment textStyleFragment = (TextStyleFragment) fragment;
      onTextStyleFragmentAttached(textStyleFragment);
      // Restores the scroll to the position saved by the last template click.
      int customTemplatePosition = StudioLib.getRemoteConfig().getInt("TEXT_EDITOR_CUSTOM_TEMPLATE_POSITION");
      textStyleFragment.scrollToPosition(customTemplatePosition);
    }
  }

  /**
   * Back from the fragment notifies the listener before dismissing; onBackPressed does the same
   * two steps in the opposite order.
   */
  private void onTextStyleFragmentAttached(TextStyleFragment textStyleFragment) {
    textStyleFragment.setOnItemClickListener(this);
    textStyleFragment.setTextTemplateListener(this);
    textStyleFragment.setOnBackClickListener(() -> {
      if (listener != null) {
        listener.onReadyTextDialogBack();
      }
      closeDialog();
    });
  }

  private void addTextStyleFragmentViewCreatedListener() {
    // Runs for child fragments whose views are created after registration; besides wiring, it
    // calls onFragmentSelected, which the direct path in setupTextStyleFragment does not.
    FragmentExtensionsKt.addFragmentViewCreatedListener(getChildFragmentManager(), fragment -> {
      if (fragment instanceof TextStyleFragment) {
        TextStyleFragment textStyleFragment = (TextStyleFragment) fragment;
        onTextStyleFragmentAttached(textStyleFragment);
        textStyleFragment.onFragmentSelected();
        int customTemplatePosition = StudioLib.getRemoteConfig().getInt("TEXT_EDITOR_CUSTOM_TEMPLATE_POSITION");
        textStyleFragment.scrollToPosition(customTemplatePosition);
      }
      // null satisfies the callback's non-void return type.
      return null;
    });
  }

  public void closeDialog() {
    // Uses the state-loss variant, so dismissing after the host's state is saved does not throw.
    dismissAllowingStateLoss();
  }

  @Override
  public boolean onBackPressed() {
    closeDialog();
    if (listener != null) {
      listener.onReadyTextDialogBack();
    }
    // Always reports the back press as handled.
    return true;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.ready_text_dialog, container, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Drops any blurred bitmap from the background view.
    bgView.setImageResource(0);
    listener = null;
  }

  @Override
  public boolean onRecyclerViewItemClick(RecyclerView.Adapter adapter, View v, int position, long id) {
    // Only template adapters are handled; other clicks do nothing. Selection uses the id while the
    // saved scroll position and the copied item use position; onTextTemplateRemoved passes the
    // same value for both.
    if (adapter instanceof TextTemplateAdapter) {
      TextTemplateAdapter dalroTecAdapter = (TextTemplateAdapter) adapter;
      dalroTecAdapter.setSelectedPosition((int) id);
      StudioLib.getRemoteConfig().setInt("TEXT_EDITOR_CUSTOM_TEMPLATE_POSITION", position);
      final TextCookie cookie = dalroTecAdapter.copyItem(position);

      if (listener != null) {
        listener.onReadyTextDialogForward(cookie);
      }
      closeDialog();
    }
    // Returns false in every case, including after handling a click.
    return false;
  }

  @Override
  public void onTextTemplateRemoved(boolean selectAfterRemove, int position) {
    // When the last cached template is gone there is nothing left to choose, so the dialog closes
    // as a back action.
    if (TextCookieCache.getInstance().isEmpty()) {
      closeDialog();
      if (listener != null) {
        listener.onReadyTextDialogBack();
      }
    } else if (selectAfterRemove) {
      TextStyleFragment fragment = (TextStyleFragment) getChildFragmentManager().findFragmentById(R.id.fragment_container);
      if (fragment != null) {
        // Clearing the selection first, then replaying a click at the removed position, picks
        // whichever template now occupies that position, forwards it and closes the dialog.
        fragment.getDalroTecAdapter().setSelectedPosition(-1);
        onRecyclerViewItemClick(fragment.getDalroTecAdapter(), null, position, position);
      }
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Runs on each view creation, so after onDestroyView has cleared the field only a context
    // listener comes back.
    if (getContext() instanceof ReadyTextDialogListener) {
      listener = ((ReadyTextDialogListener) getContext());
    }

    bgView = view.findViewById(R.id.bg_view);
    if (useBlurredBg) {
      final var bg = BitmapUtils.getBlurredBitmap();
      // A missing or recycled bitmap leaves the background view as the layout defines it.
      if (bg != null && !bg.isRecycled()) {
        bgView.setVisibility(View.VISIBLE);
        bgView.setImageBitmap(BitmapUtils.getBlurredBitmap());
        bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }
    }

    setupTextStyleFragment();
    addTextStyleFragmentViewCreatedListener();
  }

  @Override
  public void setArguments(@Nullable Bundle args) {
    super.setArguments(args);

    if (args != null) {
      // Reading the flag here keeps the field in step with whatever bundle is set, including the
      // one from newInstance.
      useBlurredBg = args.getBoolean(ARG_USE_BLURRED_BG);
    }
  }

  public void setListener(ReadyTextDialogListener listener) {
    this.listener = listener;
  }

  /**
   * Back means the dialog ended with no choice; forward carries the chosen template, which may be
   * null.
   */
  public interface ReadyTextDialogListener {
    void onReadyTextDialogBack();
    void onReadyTextDialogForward(@Nullable TextCookie cookie);
  }
}
