package app.security.model

import com.squareup.sqldelight.Transacter

/**
 * Interface for security status data queries.
 *
 * This interface defines the contract for deleting security status data stored in the database.
 */
interface SecurityStatusQueries : Transacter {
    /**
     * Deletes security status data for a given session ID.
     *
     * @param sessionId The session identifier
     */
    fun deleteBySessionId(sessionId: String)
}
