package com.salesforce.security.core.ui.list

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import com.salesforce.security.core.app.SecuritySDKManager
import com.xwray.groupie.viewbinding.BindableItem
import sdk.core.icons.IconUtils
import security.model.LogLevel
import policy.result.PolicyResult
import sdk.core.security.ui.ColorIds
import sdk.core.security.ui.DimenIds
import app.database.DrawableIds
import sdk.core.security.ui.PluralIds
import app.database.StringIds
import app.security.resources.AppResources

/**
 * Summary row for one log level. count picks the plural form of its label.
 */
class PolicyItem(
    private val level: LogLevel,
    count: Int,
    policies: List<PolicyResult>
) : BindableItem<Any>() {
    private val count: Int

    /**
     * Colors, icons and the divider are built once, when the class is first used, and shared by
     * every item.
     */
    companion object {
        private val resources = SecuritySDKManager.getStore().resources
        private val warningIconBackground: Drawable =
            ColorDrawable(resources.getColor(ColorIds.policy_warning, null))
        private val errorIconBackground: Drawable =
            ColorDrawable(resources.getColor(ColorIds.policy_error, null))
        private val healthyIconBackground: Drawable =
            ColorDrawable(resources.getColor(ColorIds.policy_healthy, null))
        private val infoIconBackground: Drawable =
            ColorDrawable(resources.getColor(ColorIds.policy_info, null))
        private val warningIcon = IconUtils.createIcon(
            SecuritySDKManager.getStore(), IconUtils.Icon.UtilityWarning,
            resources.getDimensionPixelSize(DimenIds.slds_square_icon_utility_large),
            resources.getColor(ColorIds.policy_warning, null)
        )
        private val errorIcon = IconUtils.createIcon(
            SecuritySDKManager.getStore(), IconUtils.Icon.UtilityBan,
            resources.getDimensionPixelSize(DimenIds.slds_square_icon_utility_large),
            resources.getColor(ColorIds.policy_error, null)
        )
        /**
         * Critical reuses the error ban glyph but tints it with the header error color instead of
         * the policy error color.
         */
        private val criticalIcon = IconUtils.createIcon(
            SecuritySDKManager.getStore(), IconUtils.Icon.UtilityBan,
            resources.getDimensionPixelSize(DimenIds.slds_square_icon_utility_large),
            resources.getColor(ColorIds.header_color_error, null)
        )
        private val infoIcon = IconUtils.createIcon(
            SecuritySDKManager.getStore(), IconUtils.Icon.UtilityInfo,
            resources.getDimensionPixelSize(DimenIds.slds_square_icon_utility_large),
            resources.getColor(ColorIds.policy_info, null)
        )
        private val healthyIcon = IconUtils.createIcon(
            SecuritySDKManager.getStore(), IconUtils.Icon.UtilityLike,
            resources.getDimensionPixelSize(DimenIds.slds_square_icon_utility_large),
            resources.getColor(ColorIds.policy_healthy, null)
        )
        private val dividerLine = resources.getDrawable(DrawableIds.divider_line, null)
        private val dividerDecoration = DividerDecoration(dividerLine)
    }

    init {
        this.count = count
        // Warn, Error and Debug choose plural strings by count. Info uses one fixed string
        // whatever the count, and any other level falls to the critical plural.
        when (level) {
            LogLevel.Warn -> AppResources.getQuantityString(PluralIds.numberOfWarnings, this.count)
            LogLevel.Error -> AppResources.getQuantityString(PluralIds.numberOfErrors, this.count)
            LogLevel.Info -> AppResources.getString(StringIds.info)
            LogLevel.Debug -> AppResources.getQuantityString(PluralIds.numberOfHealthy, this.count)
            else -> AppResources.getQuantityString(PluralIds.numberOfCritical, this.count)
        }
    }
}
