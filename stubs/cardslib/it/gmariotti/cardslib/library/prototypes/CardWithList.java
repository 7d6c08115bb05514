/*
 * Stand-in for cardslib's CardWithList: a card with a header and one row per child.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
    private CardHeader header;
    private List<ListObject> children;

    public CardWithList(Context context) {
        super(context);
    }

    /**
     * Builds the header, lets the card set itself up, then takes its rows.
     */
    public void init() {
        this.header = initCardHeader();
        initCard();
        this.children = initChildren();
    }

    /**
     * Whether an empty list shows an empty view; the screens pass false, and this stand-in draws none.
     */
    public void setUseEmptyView(boolean useEmptyView) {
    }

    public CardHeader getCardHeader() {
        return this.header;
    }

    public List<ListObject> getChildren() {
        return this.children;
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    /**
     * The layout that each row is inflated from.
     */
    public abstract int getChildLayoutId();

    /**
     * Fills a row view inflated from getChildLayoutId() for one child.
     */
    public abstract View setupChildView(ListObject listObject, View view);

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(ListObject listObject);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener onItemClickListener;

        /**
         * The parent card is ignored here, unlike cardslib's DefaultListObject, which keeps it as
         * its parent.
         */
        public DefaultListObject(Card parentCard) {
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        public OnItemClickListener getOnItemClickListener() {
            return this.onItemClickListener;
        }
    }
}
