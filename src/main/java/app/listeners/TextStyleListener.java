/*
 * Callback for font alignment, line spacing and text content changes.
 */
package app.listeners;

public interface TextStyleListener {
    void onFontAlignmentChanged(boolean isLeftFilledTypeface);
    void onLineSpacingChanged(boolean isLeftFilledTypeface);
    void onTextChanged();
}
