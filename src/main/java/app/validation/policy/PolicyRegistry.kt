/*
 * Supplies two prebuilt results of the biometric policy, one passed and one failed, both at Error
 * level and expecting "true". Each is built on first access to passedPolicy or failedPolicy, so
 * the string resources are read then, and later calls return that same instance.
 */
package app.validation.policy

import security.model.LogLevel
import policy.result.PolicyResult
import app.database.StringIds
import app.security.resources.AppResources

/** Fixed results of the biometric policy check. */
class PolicyRegistry : PolicyProvider {

    companion object {
        private val passedPolicyLazy = lazy {
            PolicyResult(
                devName = "mobile.security.check_biometric",
                name = AppResources.getAppString(StringIds.biometric_policy),
                description = AppResources.getAppString(StringIds.biometric_desc),
                mitigation = "",
                passed = true,
                actual = "true",
                expected = "true",
                action = LogLevel.Error
            )
        }

        internal val passedPolicy: PolicyResult
            get() = passedPolicyLazy.value

        /**
         * Unlike the passed result, this one has a different name string, a mitigation text and
         * actual "false", which is what isBiometricChecked reads back as false.
         */
        private val failedPolicyLazy = lazy {
            PolicyResult(
                devName = "mobile.security.check_biometric",
                name = AppResources.getAppString(StringIds.biometric_policy_alt),
                description = AppResources.getAppString(StringIds.biometric_desc),
                mitigation = AppResources.getAppString(StringIds.pin_policy_mitigation),
                passed = false,
                actual = "false",
                expected = "true",
                action = LogLevel.Error
            )
        }

        internal val failedPolicy: PolicyResult
            get() = failedPolicyLazy.value
    }
}
