/*
 * Builds one summary row of a policy list, showing a count, a label and an icon chosen by log
 * level. The label is worked out once in the constructor, while the icon is chosen on each bind
 * from drawables in the companion object. Those drawables belong to the class, so every PolicyItem
 * and every bound view uses the same instances. The policies argument is taken in but not used to
 * build the row. The shown count comes only from the count argument.
 */
package com.salesforce.security.core.ui.list

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.Tableau.TableauApp.R
import com.salesforce.security.core.app.SecuritySDKManager
import com.xwray.groupie.viewbinding.BindableItem
import sdk.mobile.icons.IconFactory
import security.model.LogLevel
import policy.result.PolicyResult
import app.database.DrawableIds
import app.database.StringIds
import app.security.resources.AppResources

class PolicyItem(
    private val level: LogLevel,
    count: Int,
    policies: List<PolicyResult>
) : BindableItem<Any>() {
    /**
     * This is the value shown in the count text. The same number is also the quantity passed to
     * the plural labels.
     */
    private val count: Int
    private val label: String

    /**
     * These are created the first time the companion object is used and then kept for the life of
     * the process. Any change to their bounds or state affects every view that shows them.
     */
    companion object {
        private val resources = SecuritySDKManager.application.resources
        private val warningIconBackground: Drawable =
            ColorDrawable(resources.getColor(R.color.policy_warning, null))
        private val errorIconBackground: Drawable =
            ColorDrawable(resources.getColor(R.color.policy_error, null))
        private val healthyIconBackground: Drawable =
            ColorDrawable(resources.getColor(R.color.policy_healthy, null))
        private val infoIconBackground: Drawable =
            ColorDrawable(resources.getColor(R.color.policy_info, null))
        private val warningIcon = IconFactory.createDrawable(
            SecuritySDKManager.application, IconFactory.Icon.UtilityWarning,
            resources.getDimensionPixelSize(R.dimen.slds_square_icon_utility_large),
            resources.getColor(R.color.policy_warning, null)
        )
        private val errorIcon = IconFactory.createDrawable(
            SecuritySDKManager.application, IconFactory.Icon.UtilityBan,
            resources.getDimensionPixelSize(R.dimen.slds_square_icon_utility_large),
            resources.getColor(R.color.policy_error, null)
        )
        private val criticalIcon = IconFactory.createDrawable(
            SecuritySDKManager.application, IconFactory.Icon.UtilityBan,
            resources.getDimensionPixelSize(R.dimen.slds_square_icon_utility_large),
            resources.getColor(R.color.header_color_error, null)
        )
        private val infoIcon = IconFactory.createDrawable(
            SecuritySDKManager.application, IconFactory.Icon.UtilityInfo,
            resources.getDimensionPixelSize(R.dimen.slds_square_icon_utility_large),
            resources.getColor(R.color.policy_info, null)
        )
        private val healthyIcon = IconFactory.createDrawable(
            SecuritySDKManager.application, IconFactory.Icon.UtilityLike,
            resources.getDimensionPixelSize(R.dimen.slds_square_icon_utility_large),
            resources.getColor(R.color.policy_healthy, null)
        )
        private val dividerLine = resources.getDrawable(DrawableIds.divider_line, null)
        private val dividerDecoration = DividerDecoration(dividerLine)
    }

    init {
        this.count = count
        // Warn, Error, Debug and any other level pass count to a plurals resource, so 1 and 3 can
        // give different wordings. Info uses a single string that does not depend on count. Any
        // level not named here falls to the critical wording.
        label = when (level) {
            LogLevel.Warn -> AppResources.getAppQuantityString(R.plurals.numberOfWarnings, this.count)
            LogLevel.Error -> AppResources.getAppQuantityString(R.plurals.numberOfErrors, this.count)
            LogLevel.Info -> AppResources.getAppString(StringIds.info)
            LogLevel.Debug -> AppResources.getAppQuantityString(R.plurals.numberOfHealthy, this.count)
            else -> AppResources.getAppQuantityString(R.plurals.numberOfCritical, this.count)
        }
    }

    override fun getLayout(): Int = R.layout.policy_item

    override fun initializeViewBinding(view: View): Any = view

    /**
     * The binding is the raw row view, so each child is looked up by id on every bind.
     */
    override fun bind(viewBinding: Any, position: Int) {
        val view = viewBinding as View
        // The icon follows the level the same way the label does.
        view.findViewById<ImageView>(R.id.policy_icon).setImageDrawable(
            when (level) {
                LogLevel.Warn -> warningIcon
                LogLevel.Error -> errorIcon
                LogLevel.Info -> infoIcon
                LogLevel.Debug -> healthyIcon
                else -> criticalIcon
            }
        )
        // The count text is always the plain number, even for Info, whose label does not show it.
        view.findViewById<TextView>(R.id.policy_count).text = count.toString()
        view.findViewById<TextView>(R.id.policy_label).text = label
    }
}
