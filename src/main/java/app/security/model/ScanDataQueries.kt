package app.security.model

import com.squareup.sqldelight.Transacter

/**
 * Interface for scan data queries.
 *
 * This interface defines the contract for deleting scan data stored in the database.
 */
interface ScanDataQueries : Transacter {
    /**
     * Deletes scan data for a given session ID.
     *
     * @param sessionId The session identifier
     */
    fun deleteBySessionId(sessionId: String)
}
