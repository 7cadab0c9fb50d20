package com.salesforce.security.core.ui.auth

import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import com.Tableau.TableauApp.R
import security.scope.MainCoroutineScope
import policy.result.PolicyResult
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.OnItemClickListener
import com.xwray.groupie.Section
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Interface for views that display policy evaluation results
 */
interface PolicyListView {
    /**
     * The RecyclerView containing the policy results
     */
    val recyclerView: RecyclerView

    /**
     * The adapter for the RecyclerView
     */
    val adapter: GroupAdapter<GroupieViewHolder>

    /**
     * Click listener for policy items
     */
    val itemClickListener: OnItemClickListener?

    /**
     * Set and animate policy results
     * @param policyResults The list of policy results to display
     */
    fun setPolicyResults(policyResults: List<PolicyResult>) {
        // The section is built on the shared scope, and only the view changes switch to Main.
        MainCoroutineScope.launch {
            val builtSection = buildSection(policyResults)
            val groupAdapter = adapter

            // Switch to the main thread to update the UI
            withContext(Dispatchers.Main) {
                // Clear first so the list holds only the new section.
                groupAdapter.clear()
                // The animation is set up between clear and add, so the newly added items animate
                // in.
                playLayoutAnimation()
                groupAdapter.add(builtSection)
                // Scroll back to the first result.
                recyclerView.smoothScrollToPosition(0)
            }
        }
    }

    /**
     * Build a section from policy results
     * @param policyResults The list of policy results
     * @return The built section
     */
    suspend fun buildSection(policyResults: List<PolicyResult>): Section

    /**
     * Play a falling layout animation on the RecyclerView
     */
    private fun playLayoutAnimation() {
        // Set the layout animation
        this.recyclerView.layoutAnimation = AnimationUtils.loadLayoutAnimation(
            this.recyclerView.context, R.anim.layout_falldown)

        // Notify any registered observer that the data set has changed
        this.adapter.notifyDataSetChanged()

        // Start the animation
        this.recyclerView.scheduleLayoutAnimation()
    }
}
