/*
 * Stand-in for MaterialIntroView (co.mobiwise.materialintro), a help-overlay library that no
 * registry serves. Only what the app calls; see view/MaterialIntroView.java.
 */
package co.mobiwise.materialintro;

/** Told when the user taps the overlay, with the overlay's usage id. */
public interface MaterialIntroListener {
    void onUserClicked(String materialIntroViewId);
}
