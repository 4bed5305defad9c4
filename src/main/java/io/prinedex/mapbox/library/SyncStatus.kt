/*
 * Sync progress in two groups of four states each, one for the first sync and one for later syncs.
 * Each group has a running state, two error states and a finished state.
 */
package io.prinedex.mapbox.library

/**
 * State of the data sync. INITIAL_* is the first sync, UPDATE_* any later one. Stored by ordinal,
 * so the order is kept.
 */
enum class SyncStatus {
    INITIAL_RUNNING,
    INITIAL_NETWORK_ERROR,
    INITIAL_ERROR,
    INITIAL_FINISHED,
    UPDATE_RUNNING,
    UPDATE_NETWORK_ERROR,
    UPDATE_ERROR,
    UPDATE_FINISHED
}
