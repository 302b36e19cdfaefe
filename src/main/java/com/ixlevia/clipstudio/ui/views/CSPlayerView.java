/*
 * Shows a player's video in a TextureView placed under an inflated player layout, and manages the
 * shutter, artwork, subtitles, buffering spinner, error text and PlayerControlView layered over
 * it. Edit cookies arrive through applyOperation: trim, speed and audio cookies go straight to the
 * ClipPlayer, while crop and rotation cookies rebuild a Matrix that is set on the texture. The
 * inner ComponentListener receives player and controller callbacks and routes them to the update
 * methods. onVideoSizeChanged stores the frame size, the fit factors and the rotation that
 * updateTransform needs, and updateTransform does nothing until that size has arrived.
 */
package com.ixlevia.clipstudio.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.TracksInfo;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.common.collect.ImmutableList;
import com.ixlevia.clipstudio.data.AudioCookie;
import com.ixlevia.clipstudio.data.CropVideoCookie;
import com.ixlevia.clipstudio.data.RotateVideoCookie;
import com.ixlevia.clipstudio.data.SpeedVideoCookie;
import com.ixlevia.clipstudio.data.TrimVideoCookie;
import com.ixlevia.clipstudio.operations.VideoOperation;
import com.ixlevia.posters.R;

import i6.j_2;
import i6.l0_2;

import j6.z_2;

import java.util.ArrayList;
import java.util.List;

import app.player.ClipPlayer;

@Deprecated
public class CSPlayerView extends FrameLayout implements g6.b_2 {

    /**
     * The same instance is given to the controller in the constructor and to each player in
     * setPlayer, and taken back from the old player there, so it must stay one fixed object.
     */
    private final ComponentListener componentListener = new ComponentListener();
    private final AspectRatioFrameLayout contentFrame;
    private final View shutterView;
    private final ImageView artworkView;
    private final SubtitleView subtitleView;
    private final View bufferingView;
    private final TextView errorMessageView;
    /**
     * Null when the layout has neither exo_controller nor exo_controller_placeholder;
     * useController is then forced false, so hasController guards the controller calls made while
     * the view runs.
     */
    private final PlayerControlView controller;
    private final FrameLayout adOverlayView;
    private final FrameLayout overlayFrameLayout;

    private Player player;
    private boolean useController;
    private boolean useArtwork;
    private Drawable defaultArtwork;
    /**
     * Only the values 2 and 1 ever show the spinner in updateBuffering; 0 and any other value keep
     * it hidden.
     */
    private int showBuffering;
    private boolean keepContentOnPlayerReset;
    private j_2<? super PlaybackException> errorMessageProvider;
    private CharSequence customErrorMessage;
    private int controllerShowTimeoutMs;
    private boolean controllerAutoShow;
    private boolean controllerHideOnTouch;
    private boolean controllerHideDuringAds;
    private PlayerControlView.VisibilityListener controllerVisibilityListener;

    /**
     * A value of 0 in either field means no override: updateTransform then uses -1 as the video
     * ratio, and onVideoSizeChanged takes the plain rotate-and-scale path unless a crop is set.
     */
    private int overrideWidth;
    private int overrideHeight;

    private TextureView textureView;

    /**
     * Both stay -1 until the first onVideoSizeChanged, and updateTransform returns early while
     * either is -1.
     */
    private int contentWidth = -1;
    private int contentHeight = -1;

    /**
     * One matrix is reused for every rebuild, and each path resets it before rotating and scaling
     * about the view center.
     */
    private Matrix transformMatrix = new Matrix();
    private ArrayList<TransformListener> transformListeners = new ArrayList<>();

    /**
     * totalRotation is rotationDegrees (from a rotate cookie) plus cropRotation (the video size's
     * d), recomputed whenever either changes. An odd number of quarter turns, tested as
     * totalRotation / 90 % 2 != 0, swaps width and height in every aspect calculation; negative
     * angles pass the test too, since -90 / 90 % 2 is -1.
     */
    private int totalRotation = 0;
    private int rotationDegrees = 0;
    private int cropRotation = 0;
    /**
     * Fit factors set in onVideoSizeChanged: the texture content fills the view bounds, so one
     * axis is shrunk by the ratio of the two aspect ratios to restore the frame's shape. Both are
     * 0 until the first size arrives.
     */
    private float videoScaleX;
    private float videoScaleY;
    /**
     * Extra uniform scale that brings a quarter-turned frame back inside the view. It is
     * recomputed from scratch in applyOperation, onVideoSizeChanged and updateTransform, so
     * repeated rotations never compound it.
     */
    private float zoom = 1f;

    /**
     * Once a crop cookie is set, every later rotation and size change goes through updateTransform
     * instead of the plain rotate-and-scale path.
     */
    private CropVideoCookie cropCookie;

    public CSPlayerView(Context context) {
        this(context, null);
    }

    public CSPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CSPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor no player layout is inflated; the final view fields are still
        // assigned null as Java requires, and only a logo is shown.
        if (isInEditMode()) {
            contentFrame = null;
            shutterView = null;
            artworkView = null;
            subtitleView = null;
            bufferingView = null;
            errorMessageView = null;
            controller = null;
            adOverlayView = null;
            overlayFrameLayout = null;
            ImageView logo = new ImageView(context);
            // Both logo helpers set the same drawable and background color; the V23 helper uses
            // the getDrawable and getColor overloads that take a Theme, passing null.
            if (l0_2.a >= 23) {
                setEditModeLogoV23(getResources(), logo);
            } else {
                setEditModeLogo(getResources(), logo);
            }
            addView(logo);
            return;
        }

        boolean shutterColorSet = false;
        int shutterColor = 0;
        int playerLayoutId = R.layout.exo_player_view;
        boolean useArtwork = true;
        int defaultArtworkId = 0;
        boolean useController = true;
        int resizeMode = 0;
        int controllerShowTimeoutMs = 5000;
        boolean controllerHideOnTouch = true;
        boolean controllerAutoShow = true;
        boolean controllerHideDuringAds = true;
        int showBuffering = 0;
        // Without attributes the defaults above stand: layout exo_player_view, artwork and
        // controller on, a 5000 ms timeout, hide on touch and auto show on, and the spinner never
        // shown.
        if (attrs != null) {
            TypedArray a =
                    context.getTheme().obtainStyledAttributes(attrs, R.styleable.PlayerView, defStyleAttr, 0);
            try {
                shutterColorSet = a.hasValue(
                        com.google.android.exoplayer2.ui.R.styleable.PlayerView_shutter_background_color);
                shutterColor = a.getColor(
                        com.google.android.exoplayer2.ui.R.styleable.PlayerView_shutter_background_color, shutterColor);
                playerLayoutId = a.getResourceId(
                        com.google.android.exoplayer2.ui.R.styleable.PlayerView_player_layout_id, playerLayoutId);
                useArtwork = a.getBoolean(
                        com.google.android.exoplayer2.ui.R.styleable.PlayerView_use_artwork, useArtwork);
                defaultArtworkId = a.getResourceId(
                        com.google.android.exoplayer2.ui.R.styleable.PlayerView_default_artwork, defaultArtworkId);
                useController = a.getBoolean(
                        com.google.android.exoplayer2.ui.R.styleable.PlayerView_use_controller, useController);
                a.getInt(com.google.android.exoplayer2.ui.R.styleable.PlayerView_surface_type, 1);
                resizeMode = a.getInt(
                        com.google.android.exoplayer2.ui.R.styleable.PlayerView_resize_mode, resizeMode);
                controllerShowTimeoutMs = a.getInt(
                        com.google.android.exoplayer2.ui.R.styleable.PlayerView_show_timeout, controllerShowTimeoutMs);
                controllerHideOnTouch = a.getBoolean(
                        com.google.android.exoplayer2.ui.R.styleable.PlayerView_hide_on_touch, controllerHideOnTouch);
                controllerAutoShow = a.getBoolean(
                        com.google.android.exoplayer2.ui.R.styleable.PlayerView_auto_show, controllerAutoShow);
                showBuffering = a.getInteger(
                        com.google.android.exoplayer2.ui.R.styleable.PlayerView_show_buffering, showBuffering);
                keepContentOnPlayerReset = a.getBoolean(
                        com.google.android.exoplayer2.ui.R.styleable.PlayerView_keep_content_on_player_reset,
                        keepContentOnPlayerReset);
                controllerHideDuringAds = a.getBoolean(
                        com.google.android.exoplayer2.ui.R.styleable.PlayerView_hide_during_ads,
                        controllerHideDuringAds);
            } finally {
                // Recycling in finally returns the TypedArray even if one of the lookups throws.
                a.recycle();
            }
        }

        LayoutInflater.from(context).inflate(playerLayoutId, this);
        // FOCUS_AFTER_DESCENDANTS lets the controller's buttons take focus before this view does.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        AspectRatioFrameLayout contentFrame = findViewById(R.id.exo_content_frame);
        this.contentFrame = contentFrame;
        if (contentFrame != null) {
            applyResizeMode(contentFrame, resizeMode);
        }

        shutterView = findViewById(R.id.exo_shutter);
        if (shutterView != null && shutterColorSet) {
            shutterView.setBackgroundColor(shutterColor);
        }

        // The texture view is added after inflation as the first child, so it draws below every
        // inflated child.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        textureView = new TextureView(context);
        textureView.setLayoutParams(lp);
        addView(textureView, 0);

        adOverlayView = findViewById(R.id.exo_ad_overlay);
        overlayFrameLayout = findViewById(R.id.exo_overlay);

        artworkView = findViewById(R.id.exo_artwork);
        // Artwork stays off when the layout has no exo_artwork, so hasArtworkView can rely on
        // artworkView existing whenever useArtwork is true.
        this.useArtwork = useArtwork && artworkView != null;
        if (defaultArtworkId != 0) {
            defaultArtwork = ContextCompat.getDrawable(getContext(), defaultArtworkId);
        }

        subtitleView = findViewById(R.id.exo_subtitles);
        if (subtitleView != null) {
            subtitleView.v();
            subtitleView.w();
        }

        bufferingView = findViewById(R.id.exo_buffering);
        // The spinner and error text start hidden; updateBuffering and updateErrorMessage show
        // them later from player state.
        if (bufferingView != null) {
            bufferingView.setVisibility(GONE);
        }
        this.showBuffering = showBuffering;

        errorMessageView = findViewById(R.id.exo_error_message);
        if (errorMessageView != null) {
            errorMessageView.setVisibility(GONE);
        }

        PlayerControlView customController = findViewById(R.id.exo_controller);
        View controllerPlaceholder = findViewById(R.id.exo_controller_placeholder);
        // A controller declared in the layout is used as it is. Otherwise a new PlayerControlView
        // takes the placeholder's layout params and child index, so it appears exactly where the
        // placeholder was in layout and drawing order.
        if (customController != null) {
            this.controller = customController;
        } else if (controllerPlaceholder != null) {
            this.controller = new PlayerControlView(context, null, 0, attrs);
            controller.setId(R.id.exo_controller);
            controller.setLayoutParams(controllerPlaceholder.getLayoutParams());
            ViewGroup parent = ((ViewGroup) controllerPlaceholder.getParent());
            int controllerIndex = parent.indexOfChild(controllerPlaceholder);
            parent.removeView(controllerPlaceholder);
            parent.addView(controller, controllerIndex);
        } else {
            this.controller = null;
        }
        // Without a controller the timeout is stored as 0 and useController is forced false, so
        // hasController returns false for the life of the view.
        this.controllerShowTimeoutMs = controller == null ? 0 : controllerShowTimeoutMs;
        this.controllerHideOnTouch = controllerHideOnTouch;
        this.controllerAutoShow = controllerAutoShow;
        this.controllerHideDuringAds = controllerHideDuringAds;
        this.useController = useController && controller != null;
        // The controller starts hidden, and the content description is set to match before any
        // player is attached.
        hideController();
        updateContentDescription();
        if (controller != null) {
            controller.y(componentListener);
        }
    }

    /**
     * Listeners are kept in the order added and are never removed. Only updateTransform calls
     * them; the plain rotate paths in applyOperation and onVideoSizeChanged do not.
     */
    public void addTransformListener(TransformListener listener) {
        transformListeners.add(listener);
    }

    // Rebuilds the texture transform from rotation, crop area and override size.
    private void updateTransform() {
        // The crop center, in frame fractions, becomes the anchor (ax, ay). Without a crop the
        // anchor is 0.5, 0.5, which makes both translations at the end zero.
        RectF cropRect = null;
        if (cropCookie != null) {
            cropRect = computeCropRect(cropCookie);
        }
        float ax = cropRect != null ? cropRect.centerX() : 0.5f;
        float ay = cropRect != null ? cropRect.centerY() : 0.5f;
        // Returns before the listeners or the matrix are touched when no video size has arrived
        // yet.
        if (contentWidth == -1 || contentHeight == -1) {
            return;
        }
        float videoAR = -1;
        float contentAR = -1;
        // Both ratios are always computed; registered transform listeners are then notified.
        // The content ratio is measured on the cropped area.
        {
            // Without a full override videoAR is -1, which never equals the positive rotatedAR, so
            // the fitting branch below always runs in that case.
            videoAR = overrideWidth != 0 && overrideHeight != 0
                    ? overrideWidth / (float) overrideHeight : -1f;
            float contentWidth;
            float contentHeight;
            if (cropRect != null) {
                contentWidth = this.contentWidth * cropRect.width();
                contentHeight = this.contentHeight * cropRect.height();
            } else {
                contentWidth = this.contentWidth;
                contentHeight = this.contentHeight;
            }
            // Example: a 1920x1080 frame cropped to half its width measures 960 by 1080, so
            // contentAR is about 0.889.
            contentAR = contentWidth / contentHeight;
            for (TransformListener listener : transformListeners) {
                if (totalRotation / 90 % 2 != 0) {
                    listener.setContentAspectRatio(1f / contentAR);
                } else {
                    listener.setContentAspectRatio(contentAR);
                }
                listener.setVideoAspectRatio(videoAR);
            }
        }
        // Enlarges the crop to fill the area the whole frame had, limited by the crop's larger
        // relative side: a 0.5 by 0.5 crop gives min(2, 2) = 2, and a 0.5 by 0.8 crop gives min(2,
        // 1.25) = 1.25.
        float scale = cropRect != null ? Math.min(1f / cropRect.width(), 1f / cropRect.height()) : 1;
        // Starts from the base quarter-turn zoom and uses the same widening step as the uncropped
        // paths in applyOperation and onVideoSizeChanged.
        zoom = totalRotation / 90 % 2 != 0 && getWidth() != 0 && getHeight() != 0
                ? Math.min(getWidth() / (float) getHeight(), getHeight() / (float) getWidth()) : 1f;
        // Example: on a 1000x500 view a quarter turn gives min(2, 0.5) = 0.5, and a content ratio
        // above the view's ratio of 2 turns that into 2.
        if (contentAR > getWidth() / (float) getHeight()) {
            zoom = 1f / zoom;
        }
        // The shape the content takes on screen once the rotation is applied.
        float rotatedAR = totalRotation / 90 % 2 != 0 ? 1f / contentAR : contentAR;
        if (videoAR != rotatedAR) {
            float viewAR = getWidth() / (float) getHeight();
            int newWidth = getWidth();
            int newHeight = getHeight();
            // With an override, sc fits the override size to the view along the limiting axis,
            // then the content fills that box's width if it is wider than the box, else its
            // height. Example: a 1000x1000 view and a 1600x900 override give sc = 0.625, and
            // content with ratio 1 gets a 562x562 box.
            if (overrideWidth != 0 && overrideHeight != 0) {
                float sc = viewAR < videoAR ? getWidth() / (float) overrideWidth : getHeight() / (float) overrideHeight;
                newWidth = (int) (rotatedAR > videoAR ? overrideWidth * sc : overrideHeight * sc * rotatedAR);
                newHeight = (int) (rotatedAR > videoAR ? overrideWidth * sc / rotatedAR : overrideHeight * sc);
            }
            // The size the current scale factors would paint before this step, limited by width
            // when the content is wider than the view. It is swapped for quarter turns so it can
            // be compared with the screen-oriented box. Example: a 1000x500 view and an uncropped,
            // unrotated 1920x1080 frame give 888x500 against a 1000x500 box, min(1.126, 1) = 1, so
            // scale stays 1.
            int factualWidth = (int) (viewAR < contentAR ? getWidth() * videoScaleX * zoom : getHeight() * videoScaleY * zoom * contentAR);
            int factualHeight = (int) (viewAR < contentAR ? getWidth() * videoScaleX * zoom / contentAR : getHeight() * videoScaleY * zoom);
            if (totalRotation / 90 % 2 != 0) {
                int t = factualWidth;
                factualWidth = factualHeight;
                factualHeight = t;
            }

            scale *= Math.min(newWidth / (float) factualWidth, newHeight / (float) factualHeight);
        }
        // With pre-concatenation the scale acts on points first and the rotation about the center
        // second, while postTranslate shifts the result last, in screen space.
        transformMatrix.reset();
        transformMatrix.preRotate(totalRotation, getWidth() / 2, getHeight() / 2);
        transformMatrix.preScale(videoScaleX * scale * zoom, videoScaleY * scale * zoom, getWidth() / 2, getHeight() / 2);
        // On quarter turns the anchor offsets trade axes: the vertical offset moves along screen x
        // and the horizontal one along screen y. signX is -1 for 90 or -270 degrees, and flips
        // again when the cropped ratio is below the full-frame ratio, which here reads the fields
        // because the block's local sizes are out of scope.
        if (totalRotation / 90 % 2 != 0) {
            int signX = (totalRotation > 0 && totalRotation % 360 == 90)
                    || (totalRotation < 0 && totalRotation % 360 == -270) ? -1 : 1;
            signX = contentAR < contentWidth / (float) contentHeight ? -signX : signX;
            transformMatrix.postTranslate(signX * (0.5f - ay) * getHeight() * scale * videoScaleY * zoom,
                    signX * (0.5f - ax) * getWidth() * scale * videoScaleX * zoom);
        }
        else {
            // A half turn turns the frame upside down, so both offsets are inverted; 0 and
            // multiples of 360 keep them.
            int signX = Math.abs(totalRotation) % 360 == 180 ? -1 : 1;
            transformMatrix.postTranslate(signX * (0.5f - ax) * getWidth() * scale * videoScaleX * zoom,
                    signX * (0.5f - ay) * getHeight() * scale * videoScaleY * zoom);
        }
        textureView.setTransform(transformMatrix);
    }

    /**
     * Applies one edit by code: 3 trim, 7 speed, 4 crop, 5 rotate, 6 audio, and other codes are
     * ignored. The cookie must match the code and the player must be a ClipPlayer, or the cast
     * throws ClassCastException.
     */
    public void applyOperation(int op, Object cookie) {
        switch (op) {
            case 3: {
                TrimVideoCookie trimCookie = (TrimVideoCookie) cookie;
                ((ClipPlayer) getPlayer()).setClipRange(trimCookie.e(), trimCookie.d());
                break;
            }
            // Volume is 1 when the speed cookie's d() is true and 0 otherwise.
            case 7: {
                ((ClipPlayer) getPlayer()).setSpeed(((SpeedVideoCookie) cookie).a());
                ((ClipPlayer) getPlayer()).setVolume(((SpeedVideoCookie) cookie).d() ? 1.0f : 0.0f);
                break;
            }
            case 4: {
                // The crop is stored before the rebuild so later rotations and size changes keep
                // it.
                cropCookie = (CropVideoCookie) cookie;
                updateTransform();
                break;
            }
            // Sets rotationDegrees outright rather than adding to it, so only the latest rotate
            // cookie counts.
            case 5: {
                rotationDegrees = ((RotateVideoCookie) cookie).a();
                totalRotation = rotationDegrees + cropRotation;
                if (totalRotation / 90 % 2 != 0 && getWidth() != 0 && getHeight() != 0) {
                    zoom = Math.min(getWidth() / (float) getHeight(), getHeight() / (float) getWidth());
                }
                else {
                    zoom = 1f;
                }
                if (cropCookie != null) {
                    updateTransform();
                }
                else {
                    // Before any video size arrives, contentWidth and contentHeight are both -1,
                    // so this ratio reads as 1.
                    if (contentWidth / (float) contentHeight > getWidth() / (float) getHeight()) {
                        zoom = 1f / zoom;
                    }
                    transformMatrix.reset();
                    transformMatrix.preRotate(totalRotation, getWidth() / 2, getHeight() / 2);
                    transformMatrix.preScale(videoScaleX * zoom, videoScaleY * zoom, getWidth() / 2, getHeight() / 2);
                    textureView.setTransform(transformMatrix);
                }
                // Requests a layout after the transform changes.
                textureView.requestLayout();
                break;
            }
            case 6: {
                ((ClipPlayer) getPlayer()).setAudioCookie((AudioCookie) cookie);
                break;
            }
        }
    }

    /**
     * If several rotations are listed, each is applied in turn and the last one stays in effect;
     * the other operations keep their list order in the second pass.
     */
    public void applyOperations(List<VideoOperation> operations) {
        // Rotation goes first so the other operations see the final orientation.
        for (VideoOperation op : operations) {
            if (op.d() == 5) {
                applyOperation(op.d(), op.a());
            }
        }
        for (VideoOperation op : operations) {
            if (op.d() != 5) {
                applyOperation(op.d(), op.a());
            }
        }
    }

    /**
     * Reads a(), e(), d() and f() as left, top, right and bottom in frame fractions and turns the
     * rectangle back by cropRotation about the frame center, keeping the bounding box. Example:
     * with cropRotation 90, the left half (0, 0, 0.5, 1) becomes (0, 0.5, 1, 1), the bottom half.
     */
    private RectF computeCropRect(CropVideoCookie cookie) {
        RectF rect = new RectF(cookie.a(), cookie.e(), cookie.d(), cookie.f());
        Matrix rotationMatrix = new android.graphics.Matrix();
        rotationMatrix.setRotate(-cropRotation, 0.5f, 0.5f);
        rotationMatrix.mapRect(rect);
        return rect;
    }

    /**
     * False without a controller; otherwise the controller's A result decides.
     */
    public boolean dispatchControllerKeyEvent(KeyEvent event) {
        return hasController() && controller.A(event);
    }

    public void hideController() {
        if (controller != null) {
            controller.F();
        }
    }

    /**
     * Only stores the size and triggers no rebuild. It takes effect at the next updateTransform,
     * from a crop, a rotation with a crop set, or a size change.
     */
    public void setOverrideSize(int width, int height) {
        overrideWidth = width;
        overrideHeight = height;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Order matters: the old player gets componentListener through x and, when H(27) holds, the
     * texture view through Z before the field changes. The update methods run afterwards because
     * they all read this.player. Passing the current player again returns early, so the listener
     * is not handed over twice.
     */
    public void setPlayer(Player player) {
        i6.a_2.f(Looper.myLooper() == Looper.getMainLooper());
        i6.a_2.a(player == null || player.M() == Looper.getMainLooper());
        if (this.player == player) {
            return;
        }
        Player oldPlayer = this.player;
        if (oldPlayer != null) {
            oldPlayer.x(componentListener);
            if (oldPlayer.H(27)) {
                oldPlayer.Z(textureView);
            }
        }
        // Clears cues first so subtitles from the old player do not stay on screen.
        if (subtitleView != null) {
            subtitleView.setCues(null);
        }

        this.player = player;
        if (hasController()) {
            controller.setPlayer(player);
        }
        updateBuffering();
        updateErrorMessage();
        updateArtwork(true);
        if (player != null) {
            if (player.H(27)) {
                player.P(textureView);
            }
            if (subtitleView != null && player.H(28)) {
                subtitleView.setCues(player.F());
            }
            player.g0(componentListener);
            // Not forced, so the controller appears only if shouldShowController or its current
            // show-indefinitely state calls for it.
            maybeShowController(false);
        } else {
            hideController();
        }
    }

    public void setResizeMode(int resizeMode) {
        i6.a_2.h(contentFrame);
        contentFrame.setResizeMode(resizeMode);
    }

    public int getResizeMode() {
        i6.a_2.h(contentFrame);
        return contentFrame.getResizeMode();
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }

    public boolean getUseArtwork() {
        return useArtwork;
    }

    /**
     * Artwork is refreshed only when the flag actually changes.
     */
    public void setUseArtwork(boolean useArtwork) {
        i6.a_2.f(!useArtwork || artworkView != null);
        if (this.useArtwork != useArtwork) {
            this.useArtwork = useArtwork;
            updateArtwork(false);
        }
    }

    public Drawable getDefaultArtwork() {
        return defaultArtwork;
    }

    public FrameLayout getOverlayFrameLayout() {
        return overlayFrameLayout;
    }

    public void setDefaultArtwork(Drawable defaultArtwork) {
        if (this.defaultArtwork != defaultArtwork) {
            this.defaultArtwork = defaultArtwork;
            updateArtwork(false);
        }
    }

    public void setShowBuffering(int showBuffering) {
        if (this.showBuffering != showBuffering) {
            this.showBuffering = showBuffering;
            updateBuffering();
        }
    }

    public boolean getUseController() {
        return useController;
    }

    /**
     * Turning the controller on gives it the current player; turning it off hides it through F and
     * detaches it from the player. The content description follows either way.
     */
    public void setUseController(boolean useController) {
        i6.a_2.f(!useController || controller != null);
        if (this.useController == useController) {
            return;
        }
        this.useController = useController;
        if (hasController()) {
            controller.setPlayer(player);
        } else if (controller != null) {
            controller.F();
            controller.setPlayer(null);
        }
        updateContentDescription();
    }

    public void setShutterBackgroundColor(int color) {
        if (shutterView != null) {
            shutterView.setBackgroundColor(color);
        }
    }

    public void setKeepContentOnPlayerReset(boolean keepContentOnPlayerReset) {
        if (this.keepContentOnPlayerReset != keepContentOnPlayerReset) {
            this.keepContentOnPlayerReset = keepContentOnPlayerReset;
            updateArtwork(false);
        }
    }

    public void setAspectRatioListener(AspectRatioFrameLayout.AspectRatioListener listener) {
        i6.a_2.h(contentFrame);
        contentFrame.setAspectRatioListener(listener);
    }

    /**
     * The overlay frame is listed first, with code 4 and its reason text, then the controller with
     * code 1; the list is empty when neither view exists.
     */
    @Override
    public List<g6.a_2> getAdOverlayInfos() {
        List<g6.a_2> overlayInfos = new ArrayList<>();
        if (overlayFrameLayout != null) {
            overlayInfos.add(
                    new g6.a_2(
                            overlayFrameLayout,
                            4,
                            "Transparent overlay does not impact viewability"));
        }
        if (controller != null) {
            overlayInfos.add(new g6.a_2(controller, 1));
        }
        return ImmutableList.u(overlayInfos);
    }

    @Override
    public ViewGroup getAdViewGroup() {
        return i6.a_2.i(adOverlayView, "exo_ad_overlay must be present for ad playback");
    }

    /**
     * Holds at most one listener: the previous one is passed to J before the new one is passed to
     * y, and passing the same listener again does nothing.
     */
    public void setControllerVisibilityListener(
            PlayerControlView.VisibilityListener listener) {
        i6.a_2.h(controller);
        if (controllerVisibilityListener == listener) {
            return;
        }
        if (controllerVisibilityListener != null) {
            controller.J(controllerVisibilityListener);
        }
        controllerVisibilityListener = listener;
        if (listener != null) {
            controller.y(listener);
        }
    }

    public void setRepeatToggleModes(int repeatToggleModes) {
        i6.a_2.h(controller);
        controller.setRepeatToggleModes(repeatToggleModes);
    }

    public boolean getControllerHideOnTouch() {
        return controllerHideOnTouch;
    }

    public void setControllerHideOnTouch(boolean controllerHideOnTouch) {
        i6.a_2.h(controller);
        this.controllerHideOnTouch = controllerHideOnTouch;
        updateContentDescription();
    }

    public boolean getControllerAutoShow() {
        return controllerAutoShow;
    }

    public void setControllerAutoShow(boolean controllerAutoShow) {
        this.controllerAutoShow = controllerAutoShow;
    }

    public void setControllerHideDuringAds(boolean controllerHideDuringAds) {
        this.controllerHideDuringAds = controllerHideDuringAds;
    }

    public int getControllerShowTimeoutMs() {
        return controllerShowTimeoutMs;
    }

    /**
     * When controller.I() holds, refreshController re-shows the controller so the new timeout
     * applies at once.
     */
    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        i6.a_2.h(controller);
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
        if (controller.I()) {
            refreshController();
        }
    }

    /**
     * Uses a timeout of 0 when shouldShowController holds and controllerShowTimeoutMs otherwise.
     */
    public void refreshController() {
        showControllerWithTimeout(shouldShowController());
    }

    public void setShowFastForwardButton(boolean showFastForward) {
        i6.a_2.h(controller);
        controller.setShowFastForwardButton(showFastForward);
    }

    public void setShowRewindButton(boolean showRewind) {
        i6.a_2.h(controller);
        controller.setShowRewindButton(showRewind);
    }

    public void setShowPreviousButton(boolean showPrevious) {
        i6.a_2.h(controller);
        controller.setShowPreviousButton(showPrevious);
    }

    public void setShowNextButton(boolean showNext) {
        i6.a_2.h(controller);
        controller.setShowNextButton(showNext);
    }

    public void setShowMultiWindowTimeBar(boolean showMultiWindowTimeBar) {
        i6.a_2.h(controller);
        controller.setShowMultiWindowTimeBar(showMultiWindowTimeBar);
    }

    public void setShowShuffleButton(boolean showShuffleButton) {
        i6.a_2.h(controller);
        controller.setShowShuffleButton(showShuffleButton);
    }

    /**
     * A custom message takes priority over any player error text; null hands the text back to the
     * player's error and errorMessageProvider.
     */
    public void setCustomErrorMessage(CharSequence message) {
        i6.a_2.f(errorMessageView != null);
        customErrorMessage = message;
        updateErrorMessage();
    }

    public void setErrorMessageProvider(
            j_2<? super PlaybackException> errorMessageProvider) {
        if (this.errorMessageProvider != errorMessageProvider) {
            this.errorMessageProvider = errorMessageProvider;
            updateErrorMessage();
        }
    }

    /**
     * Handles taps only. Down sets pressed and claims the gesture so the matching up arrives here;
     * an up after that down clicks, which toggles the controller. Without a controller or player
     * it returns false and claims nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!hasController() || player == null) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                return true;
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    pressed = false;
                    performClick();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (!hasController() || player == null) {
            return false;
        }
        maybeShowController(true);
        return true;
    }

    /**
     * During ad playback keys pass straight through. A D-pad key while controller.I() is false
     * only reveals the controller and is consumed. Any key handled by the controller or by super
     * shows the controller and restarts its timeout. An unhandled D-pad key still shows it but
     * returns false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (player != null && player.isPlayingAd()) {
            return super.dispatchKeyEvent(event);
        }
        boolean isDpadKey = isControllerKeyCode(event.getKeyCode());
        if (isDpadKey && hasController() && !controller.I()) {
            maybeShowController(true);
            return true;
        }
        if (dispatchControllerKeyEvent(event) || super.dispatchKeyEvent(event)) {
            maybeShowController(true);
            return true;
        }
        if (isDpadKey && hasController()) {
            maybeShowController(true);
        }
        return false;
    }

    private static void setEditModeLogo(Resources resources, ImageView logo) {
        logo.setImageDrawable(resources.getDrawable(R.drawable.exo_edit_mode_logo));
        logo.setBackgroundColor(resources.getColor(R.color.exo_edit_mode_background_color));
    }

    private static void setEditModeLogoV23(Resources resources, ImageView logo) {
        logo.setImageDrawable(resources.getDrawable(R.drawable.exo_edit_mode_logo, null));
        logo.setBackgroundColor(resources.getColor(R.color.exo_edit_mode_background_color, null));
    }

    /**
     * Describes what a tap will do: the hide text while the controller is visible and hide on
     * touch is on, the show text while it is not visible, and nothing when the controller is off.
     */
    private void updateContentDescription() {
        if (controller == null || !useController) {
            setContentDescription(null);
        } else {
            if (controller.getVisibility() == VISIBLE) {
                setContentDescription(controllerHideOnTouch ? getResources().getString(R.string.exo_controls_hide)
                        : null);
            } else {
                setContentDescription(getResources().getString(R.string.exo_controls_show));
            }
        }
    }

    /**
     * Hides the controller during ads when controllerHideDuringAds is set; otherwise it is shown
     * only when maybeShowController decides to.
     */
    private void updatePlayState() {
        if (isShowingAd() && controllerHideDuringAds) {
            hideController();
        } else {
            maybeShowController(false);
        }
    }

    /**
     * Priority order: the custom message, then the provider's text (the second of its result) for
     * the player's C() error, and otherwise the view is hidden. Without a provider, a player error
     * leaves the view hidden.
     */
    private void updateErrorMessage() {
        if (errorMessageView != null) {
            if (customErrorMessage != null) {
                errorMessageView.setText(customErrorMessage);
                errorMessageView.setVisibility(View.VISIBLE);
                return;
            }
            PlaybackException error = player != null ? player.C() : null;
            if (error != null && errorMessageProvider != null) {
                errorMessageView.setText((CharSequence) errorMessageProvider.a(error).second);
                errorMessageView.setVisibility(View.VISIBLE);
            } else {
                errorMessageView.setVisibility(GONE);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void updateArtwork(boolean isNewPlayer) {
        Player player = this.player;
        if (player != null
                && player.H(30)
                && !player.K().b().isEmpty()) {
            if (isNewPlayer && !keepContentOnPlayerReset) {
                // Hide any video from the previous player.
                showShutter();
            }
            boolean videoTrackSelected = player.K().c(2);
            if (videoTrackSelected) {
                hideArtwork();
                return;
            }
            showShutter();
            if (hasArtworkView()) {
                if (setArtworkFromMetadata(player.r0())) {
                    return;
                }
                if (setArtwork(defaultArtwork)) {
                    return;
                }
            }
            hideArtwork();
        } else {
            if (!keepContentOnPlayerReset) {
                hideArtwork();
                showShutter();
            }
        }
    }

    /**
     * Returns false when the metadata carries no image bytes. A decoded image that setArtwork
     * rejects also returns false, so updateArtwork falls back to the default artwork.
     */
    private boolean setArtworkFromMetadata(MediaMetadata mediaMetadata) {
        if (mediaMetadata.l == null) {
            return false;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(mediaMetadata.l, /* offset= */ 0,
                mediaMetadata.l.length);
        return setArtwork(new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * Accepts only a drawable with positive intrinsic width and height, and sets the content frame
     * to its aspect ratio before showing it. Example: a 600x300 drawable sets a ratio of 2.
     */
    private boolean setArtwork(Drawable drawable) {
        if (drawable != null) {
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            if (drawableWidth > 0 && drawableHeight > 0) {
                applyAspectRatioOf(contentFrame, drawableWidth / (float) drawableHeight);
                artworkView.setImageDrawable(drawable);
                artworkView.setVisibility(VISIBLE);
                return true;
            }
        }
        return false;
    }

    private boolean hasArtworkView() {
        if (useArtwork) {
            i6.a_2.h(artworkView);
            return true;
        }
        return false;
    }

    private void hideArtwork() {
        if (artworkView != null) {
            artworkView.setImageResource(android.R.color.transparent);
            artworkView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Returns true whenever a controller and a player exist, even when the controller stays shown
     * because controllerHideOnTouch is off, so the tap counts as handled.
     */
    private boolean toggleControllerVisibility() {
        if (!hasController() || player == null) {
            return false;
        }
        if (!controller.I()) {
            maybeShowController(true);
        } else if (controllerHideOnTouch) {
            controller.F();
        }
        return true;
    }

    private void showShutter() {
        if (shutterView != null) {
            shutterView.setVisibility(VISIBLE);
        }
    }

    /**
     * Requires both isPlayingAd() and S() to hold, not just an ad in the timeline.
     */
    private boolean isShowingAd() {
        return player != null && player.isPlayingAd() && player.S();
    }

    /**
     * A timeout of 0 is the value maybeShowController later reads back as showing indefinitely.
     */
    private void showControllerWithTimeout(boolean showIndefinitely) {
        if (!hasController()) {
            return;
        }
        controller.setShowTimeoutMs(showIndefinitely ? 0 : controllerShowTimeoutMs);
        controller.P();
    }

    /**
     * Re-shows the controller when forced, when it should stay up indefinitely, or when it already
     * was showing indefinitely, so a controller pinned open gets its timeout back once the pinning
     * condition ends. Ads block it when controllerHideDuringAds is set.
     */
    private void maybeShowController(boolean isForced) {
        if (isShowingAd() && controllerHideDuringAds) {
            return;
        }
        if (hasController()) {
            boolean wasShowingIndefinitely = controller.I() && controller.getShowTimeoutMs() <= 0;
            boolean shouldShowIndefinitely = shouldShowController();
            if (isForced || wasShowingIndefinitely || shouldShowIndefinitely) {
                showControllerWithTimeout(shouldShowIndefinitely);
            }
        }
    }

    /**
     * With no player the controller should stay up; with a player it should only when auto show is
     * on and the player is idle, ended or S() is false.
     */
    private boolean shouldShowController() {
        if (player == null) {
            return true;
        }
        int playbackState = player.i0();
        // 1 = idle, 4 = ended
        return controllerAutoShow &&
                (playbackState == 1 || playbackState == 4 || !player.S());
    }

    private void updateBuffering() {
        if (bufferingView != null) {
            // Playback state 2 = buffering; showBuffering 2 = always, 1 = only while playing.
            boolean showBufferingSpinner =
                    player != null
                            && player.i0() == 2
                            && (showBuffering == 2
                            || (showBuffering == 1 && player.S()));
            bufferingView.setVisibility(showBufferingSpinner ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A true useController implies a non-null controller, because the constructor and
     * setUseController never let it become true without one.
     */
    private boolean hasController() {
        if (useController) {
            i6.a_2.h(controller);
            return true;
        }
        return false;
    }

    private static void applyResizeMode(AspectRatioFrameLayout contentFrame, int resizeMode) {
        contentFrame.setResizeMode(resizeMode);
    }

    /**
     * Protected so subclasses can react to artwork ratios; a null frame is ignored.
     */
    protected void applyAspectRatioOf(AspectRatioFrameLayout contentFrame, float aspectRatio) {
        if (contentFrame != null) {
            contentFrame.setAspectRatio(aspectRatio);
        }
    }

    /**
     * The eight D-pad directions and the center key.
     */
    @SuppressLint("InlinedApi")
    private boolean isControllerKeyCode(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
    }

    /**
     * Set on ACTION_DOWN and cleared by the up that produces the click.
     */
    private boolean pressed;

    /**
     * Calls super first so the click listener and accessibility click events still fire, then
     * returns the toggle result.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return toggleControllerVisibility();
    }

    private final class ComponentListener implements Player.Listener,
            OnLayoutChangeListener,
            OnClickListener,
            PlayerControlView.VisibilityListener {

        /**
         * A scratch period reused by every timeline lookup in onTracksInfoChanged instead of
         * allocating one per call.
         */
        private final Timeline.Period period;
        private Object lastPeriodUid;

        public ComponentListener() {
            period = new Timeline.Period();
        }

        @Override
        public void onCues(List<v5.b_2> cues) {
            if (subtitleView != null) {
                subtitleView.setCues(cues);
            }
        }

        @Override
        public void onVideoSizeChanged(z_2 videoSize) {
            // Example: a 1000x500 view (ratio 2) and a 1920x1080 frame (ratio 1.778) give
            // videoScaleX 0.889 and videoScaleY 1, so the frame draws 889x500. A quarter turn adds
            // zoom 0.5, so after rotation it draws 250 wide and 444 tall.
            cropRotation = videoSize.d;
            totalRotation = rotationDegrees + cropRotation;
            float viewAR = getWidth() / (float) getHeight();
            float videoAR = videoSize.b / (float) videoSize.c;
            if (videoAR > viewAR) {
                videoScaleX = 1.0f;
                videoScaleY = viewAR / videoAR;
            }
            else {
                videoScaleX = videoAR / viewAR;
                videoScaleY = 1.0f;
            }
            if (totalRotation / 90 % 2 != 0) {
                zoom = Math.min(viewAR, 1f / viewAR);
            }
            else {
                zoom = 1f;
            }
            contentWidth = videoSize.b;
            contentHeight = videoSize.c;
            // With a crop or an override, updateTransform recomputes zoom itself from the stored
            // sizes.
            if (cropCookie != null || (overrideWidth != 0 && overrideHeight != 0)) {
                updateTransform();
            }
            else {
                // Same widening step as in updateTransform: content wider than the view inverts
                // the quarter-turn zoom.
                if (contentWidth / (float) contentHeight > getWidth() / (float) getHeight()) {
                    zoom = 1f / zoom;
                }
                transformMatrix.reset();
                transformMatrix.preRotate(totalRotation, getWidth() / 2, getHeight() / 2);
                transformMatrix.preScale(videoScaleX * zoom, videoScaleY * zoom,
                        getWidth() / 2, getHeight() / 2);
                textureView.setTransform(transformMatrix);
            }
            textureView.requestLayout();
        }

        /**
         * Hides the shutter once a real frame is drawn; updateArtwork raises it again when the
         * video goes away.
         */
        @Override
        public void onRenderedFirstFrame() {
            if (shutterView != null) {
                shutterView.setVisibility(INVISIBLE);
            }
        }

        @Override
        public void onTracksInfoChanged(TracksInfo tracksInfo) {
            // Suppress the update if transitioning to an unprepared period within the same window.
            Player player = i6.a_2.e(CSPlayerView.this.player);
            // The period uid is remembered while K().b() is non-empty. When b() is empty and the
            // remembered period still maps to the current window j0(), the artwork update is
            // skipped. An empty timeline, an unknown uid or another window drops the memory and
            // lets the update run.
            Timeline timeline = player.L();
            if (timeline.u()) {
                lastPeriodUid = null;
            } else if (!player.K().b().isEmpty()) {
                lastPeriodUid =
                        timeline.k(player.Y(), period, true).c;
            } else if (lastPeriodUid != null) {
                int lastPeriodIndex = timeline.f(lastPeriodUid);
                if (lastPeriodIndex != -1) {
                    int lastWindowIndex = timeline.j(lastPeriodIndex, period).d;
                    if (player.j0() == lastWindowIndex) {
                        // Ignore the transition.
                        return;
                    }
                }
                lastPeriodUid = null;
            }
            updateArtwork(false);
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // The playback state drives the spinner, the error text and controller visibility, so
            // all three are refreshed.
            updateBuffering();
            updateErrorMessage();
            updatePlayState();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            updateBuffering();
            updatePlayState();
        }

        /**
         * Hides the controller when playback jumps into an ad and controllerHideDuringAds is set.
         */
        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                                            Player.PositionInfo newPosition, int reason) {
            if (isShowingAd() && controllerHideDuringAds) {
                hideController();
            }
        }

        /**
         * Keeps the content description in step with the controller's shown or hidden state.
         */
        @Override
        public void onVisibilityChange(int visibility) {
            updateContentDescription();
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {
        }

        /**
         * Clicks on views that use this listener toggle the controller like a tap on this view.
         */
        @Override
        public void onClick(View view) {
            toggleControllerVisibility();
        }

    }

    /**
     * Receives ratios from updateTransform only: the content ratio of the cropped area, inverted
     * on quarter turns, and the override ratio, or -1 when no override is set.
     */
    public interface TransformListener {
        void setVideoAspectRatio(float aspectRatio);
        void setContentAspectRatio(float aspectRatio);
    }

}
