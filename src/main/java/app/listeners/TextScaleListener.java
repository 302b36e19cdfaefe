/*
 * Callback receiving the new width and height after text is scaled.
 */
package app.listeners;

public interface TextScaleListener {
    void onTextScaleChanged(float newWidth, float newHeight);
}
