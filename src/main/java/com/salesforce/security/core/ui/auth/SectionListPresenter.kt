/*
 * Builds the grouped policy list for the recycler and switches it between a failed-policy view and
 * an info view of passed policies. buildSection stores the latest results and, depending on a
 * toggle flag, calls one of two builders. Each builder first updates the footer, back icon and
 * title on the main thread, then filters and groups the results on IO and adds one PolicyItem per
 * non-empty level. The back icon's click handler flips the flag and rebuilds from the stored
 * results, so it only has results to show after buildSection has run.
 */
package com.salesforce.security.core.ui.auth

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.salesforce.security.core.app.SecuritySDKManager
import com.salesforce.security.core.ui.SecurityRecyclerView
import com.salesforce.security.core.ui.list.PlaceholderItem
import com.salesforce.security.core.ui.list.PolicyItem
import com.salesforce.security.core.ui.list.TextItem
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.OnItemClickListener
import com.xwray.groupie.Section
import security.scope.MainCoroutineScope
import security.model.LogLevel
import policy.result.PolicyResult
import sdk.security.common.ui.R
import app.security.resources.AppResources.getAppString
import kotlin.comparisons.compareValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A presenter class that builds the sections of passed and failed policies for the GroupAdapter.
 */
class SectionListPresenter(private val activity: Activity, override val adapter: GroupAdapter<GroupieViewHolder>, private val recycler: SecurityRecyclerView) :
  PolicyListView {

  /**
   * Each view is looked up on first use, which happens inside updateHeader on the main thread, so
   * the activity's layout must already be set.
   */
  private val footerView by lazy<View> { activity.findViewById(R.id.footer_section) }
  private val backIconView by lazy<View> { activity.findViewById(R.id.back_icon) }
  private val titleView by lazy<TextView> { activity.findViewById(R.id.screen_title_view) }

  private val clickListener = View.OnClickListener { view -> onFooterClicked(view) }
  /**
   * Holds the last list passed to buildSection, so a toggle can rebuild without new data; it stays
   * empty until then.
   */
  private var policyResults: List<PolicyResult> = ArrayList()
  /**
   * Starts as true, so the first build shows failed policies.
   */
  private var showUnhealthySection = true

  override val recyclerView: SecurityRecyclerView get() = recycler
  /**
   * A new ClickListenerAdapter is created on each read of this property.
   */
  override val itemClickListener: OnItemClickListener get() = ClickListenerAdapter(this)

  /**
   * This method takes in the passed policy results and uses them to build sections
   * so they can be added to the GroupAdapter.
   */
  override suspend fun buildSection(policyResults: List<PolicyResult>): Section = withContext(Dispatchers.IO) {
    this@SectionListPresenter.policyResults = policyResults
    if (showUnhealthySection) buildUnhealthySection(policyResults) else buildHealthySection(policyResults)
  }

  private suspend fun buildHealthySection(policyResults: List<PolicyResult>): Section = withContext(Dispatchers.IO) {
    updateHeader(false, clickListener)

    val section = Section()
    val map = HashMap<LogLevel, MutableList<PolicyResult>>()

    // Sorting by action before grouping keeps each group in action order; the map only ever gets
    // the keys Info and Debug.
    for (result in policyResults.filter { it.passed }.sortedWith(Comparator { o1, o2 -> compareValues(o1.action, o2.action) })) {
      // Info diagnostics should be grouped together.
      if (result.action != LogLevel.Info) {
        // Anything other than info is grouped under debug.
        if (!map.containsKey(LogLevel.Debug)) {
          map[LogLevel.Debug] = ArrayList()
        }
        map[LogLevel.Debug]?.add(result)
      } else {
        if (!map.containsKey(result.action)) {
          map[result.action] = ArrayList()
        }
        map[result.action]?.add(result)
      }
    }
    // The Info group is added before the Debug group, and addSection skips either one when it has
    // no results.
    section.setHeader(TextItem(getAppString(R.string.health_info)))
    addSection(LogLevel.Info, map, section)
    addSection(LogLevel.Debug, map, section)
    section
  }

  private suspend fun buildUnhealthySection(policyResults: List<PolicyResult>): Section = withContext(Dispatchers.IO) {
    updateHeader(true, clickListener)

    val section = Section()
    val map = HashMap<LogLevel, MutableList<PolicyResult>>()

    // Only failed results are grouped here, keyed by their own action.
    for (result in policyResults.filter { !it.passed }.sortedWith(Comparator { o1, o2 -> compareValues(o1.action, o2.action) })) {
      if (!map.containsKey(result.action)) {
        map[result.action] = ArrayList()
      }
      map[result.action]?.add(result)
    }
    section.setHeader(TextItem(getAppString(R.string.unhealthy_info)))
    // Only these three levels are added, so a failed result with any other action is grouped but
    // never shown.
    addSection(LogLevel.Critical, map, section)
    addSection(LogLevel.Error, map, section)
    addSection(LogLevel.Warn, map, section)
    // The placeholder is added after the policy items, even when there are none.
    section.add(PlaceholderItem())
    section
  }

  private suspend fun updateHeader(show: Boolean, listener: View.OnClickListener?): Unit = withContext(Dispatchers.Main) {
    // The footer shows only in the unhealthy view and only when shouldShowFooter() returns true.
    footerView.visibility = if (show && SecuritySDKManager.shouldShowFooter()) View.VISIBLE else View.GONE
    // The back icon shows only in the info view, where it leads back to the unhealthy view.
    backIconView.visibility = if (show) View.GONE else View.VISIBLE
    titleView.text = if (show) getAppString(R.string.header_title) else getAppString(R.string.info_panel)
    // A null listener leaves whatever listener the back icon already has.
    listener?.let {
      backIconView.setOnClickListener(it)
    }
  }

  private fun addSection(level: LogLevel, map: HashMap<LogLevel, MutableList<PolicyResult>>, section: Section) {
    val list = map[level]
    // A level that is missing or empty adds nothing, so the section can end up with only its
    // header.
    if (list != null && list.size > 0) {
      section.add(PolicyItem(level, list.size, list))
    }
  }

  fun onFooterClicked(view: View) {
    // The click handler is not suspending, so the rebuild and header update are launched on the
    // main scope. Each click switches between the unhealthy and the info view.
    MainCoroutineScope.launch {
      // The flag is flipped before the rebuild, so the next buildSection picks the other builder.
      showUnhealthySection = !showUnhealthySection
      setPolicyResults(policyResults)
      updateHeader(true, null)
    }
  }
}
