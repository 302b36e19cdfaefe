/*
 * Callback receiving a selected index, a boolean flag and a clear signal.
 */
package app.listeners;

public interface OptionListener {
    void onIndexSelected(int index);
    void setFlag(boolean flag);
    void onClear();
}
