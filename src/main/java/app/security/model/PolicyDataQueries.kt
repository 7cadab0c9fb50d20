package app.security.model

import com.squareup.sqldelight.Transacter

/**
 * Interface for security policy data queries.
 *
 * This interface defines the contract for deleting policy data stored in the database.
 */
interface PolicyDataQueries : Transacter {
    /**
     * Deletes all policy data for a given session ID.
     *
     * @param sessionId The session identifier
     */
    fun deleteBySessionId(sessionId: String)
}
