/*
 * Spaces and draws dividers between vertical list rows. RecyclerView first asks getItemOffsets how
 * much room each row needs, then calls onDraw to paint the divider under every child that is laid
 * out. The inset width comes from a dimension resource that is read once when the decoration is
 * built.
 */
package com.salesforce.security.core.ui.list

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.salesforce.security.core.app.SecuritySDKManager
import com.Tableau.TableauApp.R

/**
 * A [DividerItemDecoration] that draws the given drawable below each item, inset by the small
 * spacing on both sides. The last item gets no offset.
 */
internal class DividerDecoration(private val drawable: Drawable) :
    DividerItemDecoration(SecuritySDKManager.application, DividerItemDecoration.VERTICAL) {
    private val resources: Resources = SecuritySDKManager.application.resources
    private val spacing: Float

    override fun getItemOffsets(
        outRect: Rect, view: View,
        parent: RecyclerView, state: RecyclerView.State
    ) {
        val pos = parent.getChildAdapterPosition(view)
        val adapter = parent.adapter
        // The adapter position is compared with the adapter's current item count. For a list of 5
        // items, position 4 matches and gets a zero rectangle; every other row keeps the parent
        // class's offset.
        if (adapter != null && pos == adapter.itemCount - 1) {
            // Reset to avoid any offset being set
            outRect.setEmpty()
        } else {
            super.getItemOffsets(outRect, view, parent, state)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Both ends are measured from the parent's padded edges. With paddingLeft 16, paddingRight
        // 16, width 400 and spacing 8, the divider spans from 24 to 376, and toInt drops any
        // fraction.
        val left = parent.paddingLeft + spacing
        val right = parent.width - parent.paddingRight - spacing
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val params =
                child.layoutParams as RecyclerView.LayoutParams
            // The divider begins just past the child's bottom margin and is as tall as the
            // drawable's intrinsic height.
            val top = child.bottom + params.bottomMargin
            val bottom = top + drawable.intrinsicHeight
            drawable.setBounds(left.toInt(), top, right.toInt(), bottom)
            drawable.draw(c)
        }
    }

    /**
     * Kotlin runs initializers in the order they are written, so this block must stay below the
     * resources property it reads.
     */
    init {
        spacing = resources.getDimension(R.dimen.slds_spacing_small)
    }
}
