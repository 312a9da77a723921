package io.cucumber.core.runtime;

import java.util.List;
import java.util.Map;

/**
 * A tabular test-data file read as header -> column values.
 */
public abstract class FileDataManager {

    public abstract Map<String, List<String>> parseFile();

    public abstract String[] convertLineToStringArray(int index);
}
