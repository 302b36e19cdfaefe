/*
 * TextureView that listens to its own SurfaceTexture and passes each available, size-changed and
 * destroyed event on to registered SurfaceListeners, recording the latest surface size. It is set
 * non-opaque so content behind it shows through where it draws nothing. When videoRatio is not -1,
 * onLayout hands shifted bounds to the superclass.
 */
package com.ixlevia.clipstudio.ui.views.clip;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

public class RenderTextureView extends TextureView implements TextureView.SurfaceTextureListener {

  private List<SurfaceListener> listeners = new ArrayList<>();

  private int surfaceWidth;
  private int surfaceHeight;

  private float videoRatio = -1; //w/h

  public RenderTextureView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    setSurfaceTextureListener(this);
    setOpaque(false);
  }

  public void addListener(SurfaceListener listener) {
    // Null listeners are dropped so the loops below need no checks; a listener added twice is
    // notified twice.
    if (listener == null) return;
    listeners.add(listener);
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (videoRatio != -1) {
      int origWidth = right - left;
      int origHeight = bottom - top;

      float screenRatio = (float) origWidth / origHeight;
      // With a 1000x500 layout and videoRatio 1, l = (1000 - 500) * 1 * 0.5 = 250 and r = 1250, so
      // super gets bounds shifted right by 250 that keep the original width.
      if (screenRatio > videoRatio) {
        int l = (int) ((origWidth - bottom + top) * videoRatio * 0.5f);
        int r = l + origWidth;
        super.onLayout(changed, l, top, r, bottom);
      } else {
        // For a 500x1000 layout with videoRatio 1, t = (1000 - 500) * 0.5 / 1 = 250 and b = 1250,
        // so super gets bounds shifted down by 250 that keep the original height.
        int t = (int) ((origHeight - right + left) * 0.5f / videoRatio);
        int b = t + origHeight;
        super.onLayout(changed, left, t, right, b);
      }

    } else {
      super.onLayout(changed, left, top, right, bottom);
    }

  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
    // Listeners run before surfaceWidth and surfaceHeight are updated, so inside a callback those
    // fields still hold the previous size.
    for (SurfaceListener listener : listeners) {
      listener.onSurfaceAvailable(this, width, height);
    }
    surfaceWidth = width;
    surfaceHeight = height;
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    for (SurfaceListener listener : listeners) {
      listener.onSurfaceSizeChanged(this, width, height);
    }
    surfaceWidth = width;
    surfaceHeight = height;
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
    for (SurfaceListener listener : listeners) {
      listener.onSurfaceDestroyed(this);
    }
    // Returning false tells TextureView not to release the SurfaceTexture itself.
    return false;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

  }

  public RenderTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  public interface SurfaceListener {
    void onSurfaceAvailable(RenderTextureView sender, int width, int height);
    void onSurfaceSizeChanged(RenderTextureView sender, int width, int height);
    void onSurfaceDestroyed(RenderTextureView sender);
  }
}
