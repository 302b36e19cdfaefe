/*
 * Turns two-finger touch events into incremental rotation angles and reports each one to a
 * listener. ACTION_DOWN and ACTION_POINTER_DOWN record the two pointer ids. Each later ACTION_MOVE
 * compares the line between the two pointers with the line from the previous move and stores the
 * signed change in degrees, which getRotation returns while onRotate runs. Any pointer-up clears
 * the second id and the final up clears the first, and moves are ignored until both ids are set
 * again.
 */
package com.ixlevia.photostudio.utils;

import android.view.MotionEvent;

public class RotationGestureDetector {
    /**
     * The other end of the reference line; after each move it holds the second pointer's last
     * coordinates.
     */
    private float startX, startY;
    /**
     * The last seen position of the first pointer, one end of the reference line.
     */
    private float prevX, prevY;
    private float midX, midY;
    private float rotation;
    private boolean firstMove;
    private int pointerId1;
    private int pointerId2;

    private OnRotationListener listener;

    public interface OnRotationListener {
        boolean onRotate(RotationGestureDetector detector);
    }

    public RotationGestureDetector(OnRotationListener listener) {
        this.listener = listener;
        // -1 marks an id as unset, and moves are ignored while either id is -1.
        pointerId1 = pointerId2 = -1;
    }

    private float midpoint(float f1, float f2) {
        return (f1 + f2) / 2.0f;
    }

    float normalizeAngle(float angle) {
        return angle % 360f;
    }

    public float angleBetween(float a1, float a2, float b1, float b2, float c1, float c2, float d1, float d2) {
        float aa = (float) Math.atan2(a2 - b2, a1 - b1);
        float bb = (float) Math.atan2(c2 - d2, c1 - d1);
        // Takes the direction from point b to point a and from point d to point c, each through
        // atan2 and so within -180 to 180 degrees, and returns their wrapped difference.
        return deltaAngle((float) Math.toDegrees(aa), (float) Math.toDegrees(bb));
    }

    float deltaAngle(float angle1, float angle2) {
        angle2 = normalizeAngle(angle2);
        angle1 = normalizeAngle(angle1);
        float delta = angle1 - angle2;
        // Raw differences lie between -360 and 360, so one correction brings them into -180 to
        // 180; for example, an old angle of 170 and a new angle of -170 give 340, which becomes
        // -20.
        if (delta < -180) delta += 360;
        else if (delta > 180) delta -= 360;
        return delta;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                prevX = event.getX();
                prevY = event.getY();

                pointerId1 = event.getPointerId(0);
                rotation = 0;
                firstMove = true;
                break;

            case MotionEvent.ACTION_MOVE:
                if (pointerId1 == -1 || pointerId2 == -1) {
                    break;
                }

                int pointerIndex1 = event.findPointerIndex(pointerId1);
                int pointerIndex2 = event.findPointerIndex(pointerId2);
                // findPointerIndex gives -1 when that pointer is not part of this event.
                if (pointerIndex1 < 0 || pointerIndex2 < 0) {
                    break;
                }
                final float nextX1 = event.getX(pointerIndex1);
                final float nextY1 = event.getY(pointerIndex1);
                final float nextX2 = event.getX(pointerIndex2);
                final float nextY2 = event.getY(pointerIndex2);
                if (firstMove) {
                    // The first move after a pointer goes down only seeds the positions, so no
                    // jump is reported from stale coordinates.
                    rotation = 0;
                    firstMove = false;
                } else {
                    // Rotation is the change since the previous move, not since the gesture began,
                    // so callers that want a total angle must add up the values.
                    rotation = angleBetween(startX, startY, prevX, prevY, nextX2, nextY2, nextX1, nextY1);
                }

                if (listener != null) {
                    // The listener's return value is not used.
                    listener.onRotate(this);
                }

                // Positions are saved after the listener is notified, so the next move measures
                // against this event's coordinates.
                startX = nextX2;
                startY = nextY2;
                prevX = nextX1;
                prevY = nextY1;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                pointerId2 = -1;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                startX = event.getX();
                startY = event.getY();
                midX = midpoint(startX, prevX);
                midY = midpoint(startY, prevY);
                pointerId2 = event.getPointerId(event.getActionIndex());
                rotation = 0;
                firstMove = true;
                break;

            case MotionEvent.ACTION_UP:
                pointerId1 = -1;
                break;

            default:
                break;
        }
        // Every event is reported as handled, whatever its action.
        return true;
    }
}
