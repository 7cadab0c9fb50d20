// Stand-in for Groupie (com.xwray.groupie), which no reachable registry serves: a small working
// replacement with only the members the security screens call.
package com.xwray.groupie;

import android.view.View;

/** One row: its layout is its view type; it binds itself into the holder made from that layout. */
public abstract class Item<VH extends GroupieViewHolder> implements Group {

    public abstract int getLayout();

    public abstract void bind(VH viewHolder, int position);

    @SuppressWarnings("unchecked")
    public VH createViewHolder(View itemView) {
        return (VH) new GroupieViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Any position gives this item here; Groupie throws for any position but 0.
     */
    @Override
    public Item getItem(int position) {
        return this;
    }
}
