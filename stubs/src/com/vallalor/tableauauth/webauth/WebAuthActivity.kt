// Stand-in for the web sign-in screen (src/main/java/.../webauth/WebAuthActivity.kt, brought into the
// build by the web-screens issue): a bare activity so that WebAuthLauncher's intents name their
// target. It shows nothing and sends no result; delete this file when the real screen joins.
package com.vallalor.tableauauth.webauth

import android.app.Activity

class WebAuthActivity : Activity()
