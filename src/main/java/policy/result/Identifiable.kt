package policy.result

/**
 * Denotes an addressable (identifiable) entity.
 */
interface Identifiable {

    /**
     * Identifier used to address this entity, for example when selecting it.
     */
    val id: String

}
