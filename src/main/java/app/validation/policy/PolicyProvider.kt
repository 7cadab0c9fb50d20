/*
 * Empty marker interface whose only content is a named companion object.
 */
package app.validation.policy

interface PolicyProvider {
    companion object PolicyHolder
}
