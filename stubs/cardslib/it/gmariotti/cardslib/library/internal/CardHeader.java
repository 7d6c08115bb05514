/*
 * Stand-in for cardslib's CardHeader: a card's header, inflated from its layout and filled by
 * setupInnerViewElements(View).
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {
    public final int layoutId;
    public String mTitle;

    public CardHeader(Context context, int layoutId) {
        // The context is dropped here, unlike cardslib's CardHeader, which keeps it.
        this.layoutId = layoutId;
    }

    /**
     * Fills the header view inflated from layoutId.
     */
    public void setupInnerViewElements(View view) {
    }
}
