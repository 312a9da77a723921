/*
 * Scans a string for {{...}} placeholders with a regex and rebuilds it through appendReplacement
 * and appendTail, looking up each name in the current thread's store. transformMap applies the
 * same rule to the String values of a map.
 */
package co.draroren.fw.cucumber;

import co.draroren.fw.store.StoreManager;
import co.draroren.fw.store.StoreType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves placeholders in step arguments: {{$guid}} becomes a new random UUID and {{name}} the
 * variable stored under that name in the current thread's store. Unknown names stay as written.
 */
public class ParameterProcessor {
    /**
     * The name is one or more characters other than braces, so in "id-{{$guid}}" the name is
     * "$guid".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([^{}]+)}}");
    private static final String GUID = "$guid";

    public String transformString(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            Object stored = GUID.equals(name) ? UUID.randomUUID()
                    : StoreManager.getStore(StoreType.LOCAL_THREAD).getValueFromStore(name);
            // An unresolved placeholder is put back as its full matched text, braces included.
            String replacement = stored != null ? stored.toString() : matcher.group();
            // quoteReplacement stops a '$' or '\' inside a stored value from being read as a group
            // reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public Map<String, Object> transformMap(Map<String, Object> values) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Only String values are transformed; numbers, nested maps and nulls pass through
        // unchanged, and LinkedHashMap keeps the key order.
        values.forEach((key, value) -> result.put(key, value instanceof String ? transformString((String) value) : value));
        return result;
    }
}
