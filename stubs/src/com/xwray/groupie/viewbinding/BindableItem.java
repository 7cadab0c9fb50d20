// Stand-in for Groupie (com.xwray.groupie), which no reachable registry serves: a small working
// replacement with only the members the security screens call.
package com.xwray.groupie.viewbinding;

import android.view.View;
import com.xwray.groupie.GroupieViewHolder;
import com.xwray.groupie.Item;

/** An item that binds through a binding made from its view. */
public abstract class BindableItem<T> extends Item<GroupieViewHolder> {

    public abstract void bind(T viewBinding, int position);

    protected abstract T initializeViewBinding(View view);

    /**
     * Makes a new binding on every bind; Groupie makes one per holder and reuses it.
     */
    @Override
    public void bind(GroupieViewHolder viewHolder, int position) {
        bind(initializeViewBinding(viewHolder.itemView), position);
    }
}
