// Stand-in for Groupie (com.xwray.groupie), which no reachable registry serves: a small working
// replacement with only the members the security screens call.
package com.xwray.groupie;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

/** Holds the view of one item. */
public class GroupieViewHolder extends RecyclerView.ViewHolder {
    public GroupieViewHolder(View itemView) {
        super(itemView);
    }
}
