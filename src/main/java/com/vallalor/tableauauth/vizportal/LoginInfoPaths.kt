/*
 * Holds the login-info API path; loginPath returns that same constant.
 */
package com.vallalor.tableauauth.vizportal

class LoginInfoPaths {
  companion object {
    const val loginInfoPath = "/vizportal/api/clientxml/auth/logininfo"

    fun loginPath(): String = loginInfoPath
  }
}
