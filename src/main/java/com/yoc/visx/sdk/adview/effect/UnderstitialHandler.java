/*
 * Keeps an ad view lined up with a scrolling RecyclerView or ScrollView, moving the container's
 * first child to make up for the container's own motion. attach builds a handler holding the
 * bounds of the scrollable view, stores it on the container and registers a listener that suits
 * the view type and API level. The listeners built here call updateChildPosition, which compares
 * the container's window location with the stored bounds and sets the child's Y offset. Listeners
 * for RecyclerViews and for ScrollViews on API 23+ are kept in static maps keyed by the
 * container's hash code, which all handlers share. cleanUpHandler resets the container's size and
 * removes this handler's listeners.
 */
package com.yoc.visx.sdk.adview.effect;

import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yoc.visx.sdk.adview.container.VisxAdViewContainer;

import java.util.HashMap;
import java.util.Map;

import tg.LayoutUtils;
import tg.ViewUtils;

import mirevel.AdSdkController;

import vf.ObservableScrollView;

import app.tracking.UnderstitialScrollListener;

/**
 * Understitial effect handler (standard, mini and universal types)
 */
public final class UnderstitialHandler {

  public enum UnderstitialType {
    STANDARD, MINI, UNIVERSAL
  }

  /*** Vars ***/
  public UnderstitialType type;
  public VisxAdViewContainer adViewContainer;
  public ViewTreeObserver.OnScrollChangedListener scrollChangedListener;
  public RecyclerView.OnScrollListener recyclerScrollListener;
  public ObservableScrollView.OnAppCompatScrollChangeListener appCompatScrollListener;
  public View.OnScrollChangeListener scrollChangeListener;
  /**
   * topBound and bottomBound are read once, in the constructor, and are not refreshed if the
   * scrollable view later moves or resizes; every offset below is measured against them.
   */
  public int topBound;
  public int bottomBound;
  /**
   * heightApplied makes the UNIVERSAL height change happen only once per handler.
   */
  public boolean heightApplied = false, standalone;
  /**
   * The static maps are shared by all handlers and keyed by the container's hashCode, so there is
   * one entry per container, and attaching again for the same container replaces its entry.
   */
  public final static Map<Integer, View.OnScrollChangeListener> scrollListeners = new HashMap<>();
  public final static Map<Integer, RecyclerView.OnScrollListener> recyclerListeners = new HashMap<>();

  public UnderstitialHandler(VisxAdViewContainer adViewContainer,
                             View baseView, UnderstitialType type, boolean standalone){
    Rect r = ViewUtils.getViewBounds(baseView);
    topBound = r.top;
    bottomBound = r.bottom;
    this.adViewContainer = adViewContainer;
    this.type = type;
    this.standalone = standalone;
  }

  /**
   * scroll listener for API23+ View.OnScrollChangeListener
   */
  private void onScrollChange2(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    // Each scroll callback ignores its arguments and positions the child using the handler's
    // stored type.
    updateChildPosition(type);
  }

  /**
   * scroll listener for API < 23 OnScrollChangeListener
   */
  private void onLegacyScroll(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    updateChildPosition(type);
  }

  /**
   * scroll listener for API < 23 ViewTreeObserver.OnScrollChangedListener
   */
  private void onViewTreeScroll(){
    updateChildPosition(type);
  }

  /**
   * scroll listener for API < 23 AppCompat ScrollView
   */
  private void onAppCompatScroll(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    updateChildPosition(type);
  }

  /**
   * Cleaning up scroll listeners for all view types (Recyclerview or Scrollview)
   * @param adController Must not be null
   */
  public static void scheduleCleanUp(AdSdkController adController){
    // Runs cleanUpHandler through adController.runOnUi; adController is used at once, so null
    // fails here.
    adController.runOnUi(() -> cleanUpHandler(adController));
  }

  public static void cleanUpHandler(AdSdkController adController){
    // Acts only when the content view is a ScrollView or RecyclerView and the container has a
    // handler; the MATCH_PARENT by WRAP_CONTENT size undoes the fixed height that UNIVERSAL sets.
    if(adController.contentView instanceof ScrollView || adController.contentView instanceof RecyclerView){
      if(adController.getAdContainer() != null && adController.getAdContainer().getUnderstitialHandler() != null) {
        LayoutUtils.setSize(adController.getAdContainer(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        UnderstitialHandler h = adController.getAdContainer().getUnderstitialHandler();
        h.removeScrollListeners(adController.contentView);
      }
    }
  }

  /**
   * Attaches the understitial effect to the given RecyclerView or ScrollView
   * @param adViewContainer ad container to apply the effect to
   * @param rootView scrollable view (RecyclerView or ScrollView)
   */
  public static void attach(VisxAdViewContainer adViewContainer,
                            View rootView,
                            UnderstitialType type, boolean standalone) throws RuntimeException {

    if(adViewContainer == null || rootView == null){
      Log.e("Error", "setUnderstitial() Some required property is null");
      throw new RuntimeException("Some required properties (context, visxAdViewContainer, viewElement or adCellLayout) have null value");
    }else{
      // The handler is stored on the container so cleanUpHandler can find it later to remove its
      // listeners.
      UnderstitialHandler handler =  new UnderstitialHandler(adViewContainer, rootView, type, standalone);
      adViewContainer.setUnderstitialHandler(handler);

      // attach listener
      if(rootView instanceof RecyclerView){
        RecyclerView listview = (RecyclerView) rootView;
        if(listview.getLayoutManager() instanceof LinearLayoutManager) {
          handler.recyclerScrollListener = new UnderstitialScrollListener(handler);
          recyclerListeners.put(adViewContainer.hashCode(), handler.recyclerScrollListener);
          // Every listener in the shared map is added to this RecyclerView, including those
          // registered for other containers, not just the one created above.
          for (Map.Entry<Integer, RecyclerView.OnScrollListener> entry : recyclerListeners.entrySet()) {
            listview.addOnScrollListener(entry.getValue());
          }
        }else{
          Log.e("RecyclerType", "Unhandled LayoutManager");
          throw new RuntimeException("Unhandled LayoutManager. Layout manager need to be of type LinearLayoutManager");
        }
      }else if(rootView instanceof ScrollView){

        ScrollView scrollView = (ScrollView)rootView;
        handler.attachScrollView(scrollView);

      }else{
        Log.e("ViewType", "Unsupported View Type");
        throw new RuntimeException("Unsupported view type element. The supported type are RecyclerView and ScrollView. Please select one of these");
      }
    }
  }

  public void removeScrollListeners(View scrollableView){
    if(scrollableView instanceof RecyclerView){
      if(recyclerScrollListener != null) ((RecyclerView) scrollableView).removeOnScrollListener(recyclerScrollListener);
      // The map entry is removed only if it still holds this handler's listener, so a newer
      // handler registered for the same container keeps its entry.
      if(recyclerScrollListener != null && recyclerListeners.get(adViewContainer.hashCode()) == recyclerScrollListener) recyclerListeners.remove(adViewContainer.hashCode());
    }else if(scrollableView instanceof ScrollView){

      // Mirrors attachScrollView: in standalone mode no listener was created on API 23+, so
      // scrollChangeListener is null and nothing is removed.
      if(Build.VERSION.SDK_INT >= 23){
        if(scrollChangeListener != null){
          if(scrollListeners.get(adViewContainer.hashCode()) == scrollChangeListener) scrollListeners.remove(adViewContainer.hashCode());
          // Clears the view's single listener slot, which also removes the shared dispatcher, only
          // once no listener remains in the shared map.
          if(scrollListeners.isEmpty()) scrollableView.setOnScrollChangeListener(null);
        }
      }else{
        if(scrollableView instanceof ObservableScrollView){
          // Clears the view's single AppCompat listener slot. The listener that attachScrollView
          // installs there calls onLegacyScroll, so the field is checked only as a sign that this
          // branch ran.
          if(appCompatScrollListener != null) ((ObservableScrollView)scrollableView).setAppCompatOnScrollChangeListener(null);
        }else{
          if(scrollChangedListener != null) scrollableView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        }
      }
    }else{
      Log.e("ViewType", "Unsupported View Type");
      throw new RuntimeException("Unsupported view type element. The supported type are RecyclerView and ScrollView. Please select one of these");
    }
  }


  public final void attachScrollView(ScrollView scrollView) {
    if(Build.VERSION.SDK_INT >= 23){

      if(!standalone) {

        scrollChangeListener = (view, scrollX, scrollY, oldScrollX, oldScrollY) ->
                UnderstitialHandler.this.onScrollChange2(view, scrollX, scrollY, oldScrollX, oldScrollY);

        scrollListeners.put(adViewContainer.hashCode(), scrollChangeListener);

        // A View holds one OnScrollChangeListener, so a dispatcher is installed that passes each
        // event to every listener in the shared map; each non-standalone attach replaces it with
        // an equal dispatcher.
        scrollView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
          for(Map.Entry<Integer, View.OnScrollChangeListener> entry : scrollListeners.entrySet()) {
            entry.getValue().onScrollChange(view, scrollX, scrollY, oldScrollX, oldScrollY);
          }
        });
      }
    }else{

      if (scrollView instanceof ObservableScrollView) {
        appCompatScrollListener = (view, scrollX, scrollY, oldScrollX, oldScrollY) -> onAppCompatScroll(view, scrollX, scrollY, oldScrollX, oldScrollY);
        ((ObservableScrollView) scrollView).setAppCompatOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> UnderstitialHandler.this.onLegacyScroll(view, scrollX, scrollY, oldScrollX, oldScrollY));
      }else{
        scrollChangedListener = () -> onViewTreeScroll();
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
      }
    }
  }

  /** Positions the ad view inside the container according to the understitial type
   * @param type UnderstitialType
   */
  public final void updateChildPosition(UnderstitialType type){
    // Switches on the parameter rather than the field, so a caller can force a type.
    switch(type)
    {
      case STANDARD:
        applyScroll(false);
        break;
      case MINI:
        boolean isViewComplete = false;
        if (adViewContainer != null && adViewContainer.getChildAt(0) != null) {
          isViewComplete = true;
        }
        if (isViewComplete) {
          View adView = adViewContainer.getChildAt(0);
          int[] loc = new int[2];
          adViewContainer.getLocationInWindow(loc);
          int y_view = loc[1];

          double percentVisible = 0;
          Rect rect = new Rect();
          boolean isVisible = adViewContainer.getGlobalVisibleRect(rect);
          if (isVisible) {
            /* Find the width and height of the visible rectangle */
            int w = rect.width();
            int h = rect.height();
            double out_view = w * h;
            // If the ad view has zero area, the division gives Infinity, which counts as fully
            // visible, or NaN, for which every comparison below is false.
            double in_view = adView.getHeight() * adView.getWidth();
            /* Get % visible */
            percentVisible = (out_view / in_view) * 100;
          }
          if (percentVisible >= 100) {
            /* fully visible */
            adView.setY(0);
          }
          else if ((y_view - topBound) < 0) {
            /* overlap (top) */
            adView.setY(-y_view + topBound);
          }
          else if (y_view <= bottomBound){
            /* overlap (bottom) */
            adView.setY(-y_view + bottomBound - adView.getHeight());
          }
        }else{
          Log.e("Error", "AdView OR Child in AdView is NULL");
        }
        break;
      case UNIVERSAL:
        applyScroll(true);
        break;
    }
  }


  /**
   * scrollout is true only for UNIVERSAL. On its first call the container's height is fixed to the
   * scrollable view's height, bottomBound minus topBound.
   */
  public final void applyScroll(boolean scrollout){
    boolean isViewComplete = false;
    if (adViewContainer != null && adViewContainer.getChildAt(0) != null) {
      isViewComplete = true;
    }
    if (isViewComplete) {
      int[] loc = new int[2];
      adViewContainer.getLocationInWindow(loc);

      if(scrollout && !heightApplied){
        heightApplied = true;
        int baseViewHeight = bottomBound - topBound;
        LayoutUtils.setSize(adViewContainer, ViewGroup.LayoutParams.MATCH_PARENT, baseViewHeight);
      }

      int y_view = loc[1];
      // The child's offset cancels the container's window position. With the container at y 900
      // and topBound 200, Y becomes -700, so the child stays at the top bound while the container
      // scrolls.
      adViewContainer.getChildAt(0).setY(-y_view + topBound);
    }else{
      Log.e("Error", "AdView OR Child in AdView is NULL");
    }
  }
}
