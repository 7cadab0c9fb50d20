package com.salesforce.security.core.ui.list

import com.xwray.groupie.viewbinding.BindableItem

/**
 * text is a plain parameter, not a property, so nothing retains it.
 */
class TextItem(text: String) : BindableItem<Any>()
