package app.security.model

import com.squareup.sqldelight.Transacter

/**
 * Interface for session data queries.
 *
 * This interface defines the contract for deleting session data stored in the database.
 */
interface SessionDataQueries : Transacter {
    /**
     * Deletes session data for a given session ID.
     *
     * @param sessionId The session identifier
     */
    fun deleteBySessionId(sessionId: String)
}
