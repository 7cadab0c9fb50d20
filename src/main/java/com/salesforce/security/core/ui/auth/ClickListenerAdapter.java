package com.salesforce.security.core.ui.auth;

import android.view.View;
import com.xwray.groupie.Item;
import com.xwray.groupie.OnItemClickListener;

/**
 * Item click listener bound to a {@link SectionListPresenter}.
 */
public final class ClickListenerAdapter implements OnItemClickListener {

    /**
     * Set once in the constructor with no null check, so a null delegate is stored as given.
     */
    private final SectionListPresenter delegate;

    public ClickListenerAdapter(SectionListPresenter delegate) {
        this.delegate = delegate;
    }

    /**
     * A click on a list item goes to the presenter's footer click, which switches its view.
     */
    @Override
    public void onItemClick(Item item, View view) {
        delegate.onFooterClicked(view);
    }

}
