package com.salesforce.security.core.ui.list

import com.xwray.groupie.viewbinding.BindableItem

/**
 * Groupie item that takes no constructor data and binds with Any.
 */
class PlaceholderItem : BindableItem<Any>()
