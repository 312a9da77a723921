package co.draroren.fw.cucumber;

/**
 * Marker for the step dictionary registered under the "UI" profile.
 */
public interface BaseDictionary {
}
