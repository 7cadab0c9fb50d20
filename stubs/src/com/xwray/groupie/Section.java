// Stand-in for Groupie (com.xwray.groupie), which no reachable registry serves: a small working
// replacement with only the members the security screens call.
package com.xwray.groupie;

import java.util.ArrayList;
import java.util.List;

/** A group of an optional header followed by child groups, flattened in that order. */
public class Section implements Group {
    private Group header;
    private final List<Group> children = new ArrayList<>();

    public void setHeader(Group header) {
        this.header = header;
    }

    /**
     * Groupie's Section notifies its observers of the insert; this one notifies no one.
     */
    public void add(Group group) {
        children.add(group);
    }

    @Override
    public int getItemCount() {
        int count = header == null ? 0 : header.getItemCount();
        for (Group child : children) {
            count += child.getItemCount();
        }
        return count;
    }

    @Override
    public Item getItem(int position) {
        List<Group> all = new ArrayList<>();
        if (header != null) {
            all.add(header);
        }
        all.addAll(children);
        for (Group group : all) {
            if (position < group.getItemCount()) {
                return group.getItem(position);
            }
            position -= group.getItemCount();
        }
        throw new IndexOutOfBoundsException("No item at " + position);
    }
}
