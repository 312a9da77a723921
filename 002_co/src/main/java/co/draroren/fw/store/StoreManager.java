package co.draroren.fw.store;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the current thread's store of a name, creating it on first use.
 */
public class StoreManager {
    private static final ThreadLocal<Map<String, Store>> STORES = ThreadLocal.withInitial(HashMap::new);

    public static Store getStore(StoreType type) {
        return getStore(type.name());
    }

    public static Store getStore(String name) {
        return STORES.get().computeIfAbsent(name, key -> new Store());
    }
}
