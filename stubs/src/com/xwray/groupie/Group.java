// Stand-in for Groupie (com.xwray.groupie), which no reachable registry serves: a small working
// replacement with only the members the security screens call.
package com.xwray.groupie;

/** A run of items in a {@link GroupAdapter}. */
public interface Group {
    int getItemCount();

    Item getItem(int position);
}
