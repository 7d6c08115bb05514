/*
 * Stand-in for cardslib's CardViewNative: the view that shows a CardWithList, its header from the
 * header's layout, then one row per child; a tap on a row calls that row's listener.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return this.card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        // A card that is not a CardWithList throws ClassCastException here, unlike cardslib, whose
        // CardViewNative shows plain cards too.
        CardWithList list = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardHeader header = list.getCardHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.layoutId, this, false);
            header.setupInnerViewElements(headerView);
            addView(headerView);
        }
        for (CardWithList.ListObject child : list.getChildren()) {
            View row = list.setupChildView(child, inflater.inflate(list.getChildLayoutId(), this, false));
            if (child.getOnItemClickListener() != null) {
                row.setOnClickListener(view -> child.getOnItemClickListener().onItemClick(child));
            }
            addView(row);
        }
    }

    /**
     * Shows the new card in place of the old one.
     */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
