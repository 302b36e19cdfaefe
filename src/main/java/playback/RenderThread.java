/*
 * Runs a Looper-based thread that draws a timeline's renderer onto a RenderTextureView canvas.
 * Callers obtain RenderHandler through getHandler, which blocks until run() has created it, and
 * post integer-coded messages. Code 200 restarts the render clock at a time and begins a
 * self-reposting draw loop, 201 clears the clock, and 202 draws one clocked frame. Code 203 quits
 * the looper, 204 draws a single frame at a given time, and 205 recomputes bounds before doing the
 * same. Surface callbacks store the surface size and recompute the target bounds that every draw
 * passes to the renderer.
 */
package playback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.ixlevia.clipstudio.ui.views.clip.RenderTextureView;

import java.text.SimpleDateFormat;

import model.Timeline;

public class RenderThread extends Thread implements RenderTextureView.SurfaceListener {

    private Context context;
    private Timeline timeline;
    private RenderTextureView textureView;

    /**
     * Target rectangle filled by timeline.computeBounds from the surface size and passed to every
     * render call.
     */
    private Rect bounds = new Rect();
    private int width, height;

    /**
     * Monitor for the handoff in which run() announces the new handler to threads waiting in
     * getHandler.
     */
    private Object lock = new Object();
    private RenderHandler handler;
    /**
     * True from handler creation until the looper quits; draws and seeks are ignored while it is
     * false.
     */
    private boolean ready = false;

    /**
     * Render-clock origin from SystemClock.elapsedRealtime; the value -1 stops the clocked draw
     * loop.
     */
    private long startTime;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss SSS");
    private Paint paint = new Paint(), textPaint = new Paint();
    /**
     * Extra ms added to the duration in drawFrame's stop test; nothing in this class changes it
     * from 0.
     */
    private int delay = 0;

    public class RenderHandler extends Handler {

        public void postDraw() {
            this.sendMessage(Message.obtain(this, 202));
        }

        public void postSeek(int time) {
            this.sendMessage(Message.obtain(this, 204, time, 0, null));
        }

        public void postSeekTo(int time) {
            this.sendMessage(Message.obtain(this, 200, time, 0, null));
        }

        public void postClock() {
            this.sendMessage(Message.obtain(this, 201));
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            // arg1 carries the time in ms for codes 200, 204 and 205; unknown codes are ignored.
            switch (msg.what) {
                case 200: {
                    seekTo(msg.arg1);
                    return;
                }
                case 201: {
                    clearClock();
                    return;
                }
                case 202: {
                    drawFrame();
                    return;
                }
                case 203: {
                    quitLooper();
                    return;
                }
                case 204: {
                    drawAt(msg.arg1);
                    return;
                }
                case 205: {
                    updateBounds();
                    drawAt(msg.arg1);
                    return;
                }
            }
        }
    }

    public RenderThread(Context context, Timeline timeline, RenderTextureView textureView) {
        super("Async Handler");
        this.context = context;
        this.timeline = timeline;
        this.textureView = textureView;

        setPriority(Thread.MAX_PRIORITY);

        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(50.0f);

        // The thread listens for surface changes from construction on, before run() has started.
        textureView.addListener(this);
    }

    /**
     * Recomputes bounds from a rectangle at the origin with the stored width and height.
     */
    private void updateBounds() {
        Rect screenRect = new Rect(0, 0, width, height);
        timeline.computeBounds(screenRect, bounds);
    }

    private void drawFrame() {
        // Returns without drawing or reposting once the clock is cleared, which ends the loop that
        // each frame schedules.
        if (!ready || startTime == -1) {
            return;
        }
        Canvas canvas = null;
        try {
            canvas = textureView.lockCanvas(null);
            if (canvas != null) {
                drawNow(canvas);
            }
        } finally {
            if (canvas != null) {
                textureView.unlockCanvasAndPost(canvas);
            }
        }
        // keep drawing frames until the timeline duration has elapsed
        long duration = timeline.getPlaybackController().getDuration();
        // Example: after seekTo(4000) with a 10000 ms duration, frames repost until 6000 ms of
        // real time pass, and then 201 clears the clock.
        if (delay + duration > SystemClock.elapsedRealtime() - startTime) {
            // Each next frame is queued immediately, with no delay, behind any pending messages.
            handler.postDraw();
        } else {
            handler.postClock();
        }
    }

    /**
     * Draws one frame at an explicit time without touching startTime, so it works whether or not
     * the clock is running.
     */
    private void drawAt(int time) {
        if (!ready) {
            return;
        }
        Canvas canvas = null;
        try {
            canvas = this.textureView.lockCanvas(null);
            if (canvas != null) {
                renderTimeline(canvas, time);
            }
        } finally {
            if (canvas != null) {
                this.textureView.unlockCanvasAndPost(canvas);
            }
        }
    }

    private void resetTimeline() {
        timeline.getRenderer();
    }

    private void seekTo(int time) {
        if (!ready) {
            return;
        }
        resetTimeline();
        // Shifts the origin so that elapsed time starts at time; for example, time 3000 makes the
        // first frame render at 3000.
        startTime = SystemClock.elapsedRealtime() - time;
        drawFrame();
    }

    private void clearClock() {
        startTime = -1;
    }

    private void drawNow(Canvas canvas) {
        // The time rendered is the real time elapsed since startTime, so frames skip ahead when
        // drawing runs slowly.
        int currentTime = (int) (SystemClock.elapsedRealtime() - startTime);
        renderTimeline(canvas, currentTime);
    }

    private void renderTimeline(Canvas canvas, int time) {
        long renderStart = SystemClock.elapsedRealtime();

        // Bounds are recomputed here only when both dimensions differ from the stored ones; a
        // change in just one leaves width, height and bounds as they were.
        if (canvas.getWidth() != width && canvas.getHeight() != height) {
            width = canvas.getWidth();
            height = canvas.getHeight();
            updateBounds();
        }

        // Clearing to transparent first keeps the previous frame from showing under the new one.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        timeline.getRenderer().render(time, bounds, canvas);

        long renderEnd = SystemClock.elapsedRealtime();
    }

    @Override
    public void onSurfaceDestroyed(RenderTextureView preview) {
    }

    @Override
    public void onSurfaceSizeChanged(RenderTextureView preview, int width, int height) {
        this.width = width;
        this.height = height;
        this.updateBounds();
    }

    @Override
    public void onSurfaceAvailable(RenderTextureView preview, int width, int height) {
        this.width = width;
        this.height = height;
        this.updateBounds();
    }

    /**
     * Waits until run() has created the handler, so a caller that has just started the thread
     * gets it rather than null.
     */
    public RenderHandler getHandler() {
        synchronized (lock) {
            // Waiting in a loop covers wakeups that come before the handler exists; on interrupt
            // the flag is restored and the handler, possibly still null, is returned.
            while (handler == null) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return handler;
    }

    public void onThreadFinished() {
        //nothing to do here
    }

    @Override
    public void run() {
        Thread currentThread = Thread.currentThread();
        currentThread.getName();
        currentThread.getId();

        // Looper.prepare must run before the handler is built, because a Handler created without a
        // looper argument binds to the current thread's looper.
        Looper.prepare();

        handler = new RenderHandler();

        // Setting ready and notifying under the lock releases callers blocked in getHandler.
        synchronized (lock) {
            ready = true;
            lock.notify();
        }

        // Blocks here handling messages until the looper is quit, as message 203 does through
        // quitLooper.
        Looper.loop();
        onThreadFinished();

        synchronized (lock) {
            // After the loop ends, draws and seeks stay disabled.
            ready = false;
        }
    }

    protected void quitLooper() {
        ready = false;
        // Must run on this thread, since myLooper returns the calling thread's looper; delivering
        // it as message 203 ensures that.
        Looper.myLooper().quit();
    }

}
