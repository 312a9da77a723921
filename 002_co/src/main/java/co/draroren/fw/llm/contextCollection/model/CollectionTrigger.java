package co.draroren.fw.llm.contextCollection.model;

/**
 * Reordering these constants changes their ordinal() and compareTo results.
 */
public enum CollectionTrigger {
    AUTOMATIC,      // Triggered by framework event
    MANUAL,         // Triggered by test code call
    ON_FAILURE,     // Automatic trigger only on failure
    ON_SUCCESS,     // Automatic trigger only on success
    ON_SKIP         // Automatic trigger only on skip
}
