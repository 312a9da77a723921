package co.draroren.fw.store;

/**
 * Kinds of store; the name of the constant is the name of its store.
 */
public enum StoreType {
    LOCAL_THREAD
}
