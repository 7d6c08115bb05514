/*
 * Stand-in for cardslib's Card (cardslib is not served by any registry here): a card that knows
 * its context.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
    protected Context mContext;

    public Card(Context context) {
        this.mContext = context;
    }
}
