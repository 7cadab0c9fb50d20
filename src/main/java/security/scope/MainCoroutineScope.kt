/*
 * Process-wide scope on the main dispatcher under one SupervisorJob. cancelAll cancels the
 * children but leaves the job active, so the scope stays usable.
 */
package security.scope

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlin.coroutines.CoroutineContext

object MainCoroutineScope : CoroutineScope {

    private var job: CompletableJob = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun cancelAll() = job.cancelChildren()
}
