package app.storage.session

/**
 * Storage for per-session data.
 */
interface SessionStore
