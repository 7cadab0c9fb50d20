/*
 * Same text as CreatedResultLogger, but both fields are private, so callers can read only the
 * formatted string.
 */
package com.vallalor.tableauauth.webauth.session

import com.vallalor.tableauauth.vizportal.VizPortalUtils

class CreatedResultMessage(private val result: VizPortalUtils, private val origin: String) :
    () -> String {

    override fun invoke(): String {
        return "Created the result:$result from $origin"
    }
}
