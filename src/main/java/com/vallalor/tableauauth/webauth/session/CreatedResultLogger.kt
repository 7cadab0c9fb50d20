/*
 * A function object that builds a message from the result and its origin only when it is invoked.
 */
package com.vallalor.tableauauth.webauth.session

import com.vallalor.tableauauth.vizportal.VizPortalUtils

class CreatedResultLogger(val result: VizPortalUtils, val origin: String) :
    () -> String {
    override operator fun invoke(): String {
        return "Created the result:$result from $origin"
    }
}
