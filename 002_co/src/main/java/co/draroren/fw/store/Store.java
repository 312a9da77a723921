package co.draroren.fw.store;

import java.util.HashMap;
import java.util.Map;

/**
 * A named key-value store; StoreManager gives each thread its own instances.
 */
public class Store {
    private final Map<String, Object> values = new HashMap<>();

    /**
     * The caller chooses the type; a value of another type fails where it is used.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValueFromStore(String key) {
        return (T) values.get(key);
    }

    public void putValueInStore(String key, Object value) {
        values.put(key, value);
    }
}
