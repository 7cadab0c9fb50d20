/*
 * Groupie list item that inflates a fixed placeholder layout and binds no data to it.
 */
package com.salesforce.security.core.ui.list

import android.view.View
import com.Tableau.TableauApp.R
import com.xwray.groupie.viewbinding.BindableItem

class PlaceholderItem : BindableItem<Any>() {

    override fun getLayout(): Int = R.layout.placeholder_item

    override fun initializeViewBinding(view: View): Any = view

    override fun bind(viewBinding: Any, position: Int) {
    }
}
