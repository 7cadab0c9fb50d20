// Stand-in for Groupie (com.xwray.groupie), which no reachable registry serves: a small working
// replacement with only the members the security screens call.
package com.xwray.groupie;

import android.view.View;

/** Told when the view of an item is clicked. */
public interface OnItemClickListener {
    void onItemClick(Item item, View view);
}
