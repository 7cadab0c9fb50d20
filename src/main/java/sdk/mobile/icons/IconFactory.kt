/*
 * Loads an icon's shape resource, gives it its own copy of its state, and sets the size and fill
 * on that copy.
 */
package sdk.mobile.icons

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.Tableau.TableauApp.R

/**
 * Makes the security screens' icons: each icon's shape at the given size in pixels, filled with
 * the given colour.
 */
object IconFactory {

    enum class Icon(val shape: Int) {
        UtilityBack(R.drawable.icon_utility_back),
        UtilityWarning(R.drawable.icon_utility_warning),
        UtilityBan(R.drawable.icon_utility_ban),
        UtilityInfo(R.drawable.icon_utility_info),
        UtilityLike(R.drawable.icon_utility_like)
    }

    fun createDrawable(context: Context, icon: Icon, size: Int, color: Int): Drawable {
        // mutate() keeps the size and colour set below from reaching other users of the same
        // resource; the cast throws if the resource is not a shape drawable.
        val drawable = context.resources.getDrawable(icon.shape, null).mutate() as GradientDrawable
        drawable.setSize(size, size)
        drawable.setColor(color)
        return drawable
    }
}
