package co.draroren.fw.cucumber;

/**
 * The BaseDictionary bean of the "UI" profile.
 */
public class BaseDictionaryImpl implements BaseDictionary {
}
