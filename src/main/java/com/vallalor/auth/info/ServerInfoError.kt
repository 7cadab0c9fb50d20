/*
 * Failure case of ServerInfoResult, carrying the TableauException that occurred.
 */
package com.vallalor.auth.info

import com.vallalor.auth.TableauException

data class ServerInfoError(val error: TableauException) : ServerInfoResult()
