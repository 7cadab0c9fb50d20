/*
 * Declares a sealed class with no members or body.
 */
package com.vallalor.tableauauth.vizportal

sealed class VizPortalUtils
