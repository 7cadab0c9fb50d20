/*
 * Hosts the policy result list. Each constructor sets a one-column grid layout that uses the
 * adapter's span lookup, attaches the adapter and creates a SectionListPresenter as the loader,
 * and setData hands results to that loader. The context must be an Activity or the cast fails.
 */
package com.salesforce.security.core.ui

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.salesforce.security.core.ui.auth.PolicyListView
import com.salesforce.security.core.ui.auth.SectionListPresenter
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import policy.result.PolicyResult

class SecurityRecyclerView : RecyclerView {
    /**
     * Initialized before any constructor body runs, so each constructor can use it.
     */
    private val adapter = GroupAdapter<GroupieViewHolder>().apply {
        spanCount = 1
    }

    internal val groupAdapter get() = adapter

    constructor(context: Context) : super(context) {

        layoutManager = GridLayoutManager(context, 1).apply {
            spanSizeLookup = groupAdapter.spanSizeLookup
        }

        setAdapter(adapter)
        loader = SectionListPresenter(context as Activity, adapter, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        layoutManager = GridLayoutManager(context, 1).apply {
            spanSizeLookup = groupAdapter.spanSizeLookup
        }

        setAdapter(adapter)
        loader = SectionListPresenter(context as Activity, adapter, this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {

        layoutManager = GridLayoutManager(context, 1).apply {
            spanSizeLookup = groupAdapter.spanSizeLookup
        }

        setAdapter(adapter)
        loader = SectionListPresenter(context as Activity, adapter, this)
    }

    /**
     * Has no initializer, so each constructor must assign it.
     */
    var loader: PolicyListView

    fun setData(policyResults: List<PolicyResult>) {
        // The click listener is reset from the current loader on every call, so a replaced loader
        // takes effect at the next setData.
        adapter.setOnItemClickListener(loader.itemClickListener)
        loader.setPolicyResults(policyResults)
    }

}
