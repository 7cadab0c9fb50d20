package com.salesforce.security.core.ui.list

import android.view.View
import android.widget.TextView
import com.Tableau.TableauApp.R
import com.xwray.groupie.viewbinding.BindableItem

/**
 * Groupie item that shows one line of text, such as a section header.
 */
class TextItem(private val text: String) : BindableItem<Any>() {

    override fun getLayout(): Int = R.layout.text_item

    override fun initializeViewBinding(view: View): Any = view

    override fun bind(viewBinding: Any, position: Int) {
        (viewBinding as TextView).text = text
    }
}
