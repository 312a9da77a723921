package co.draroren.fw.cucumber;

import io.cucumber.java.ParameterType;

public class CucumberParameterDefinitions {

    @ParameterType("{{$guid}}")
    public String parameterValue(String str) {
        return str;
    }

    @ParameterType("GET|POST|PUT|DELETE")
    public String request(String str) {
        return str;
    }

    @ParameterType("headers|body|query params")
    public String dataType(String str) {
        return str;
    }

    @ParameterType("headers|body")
    public String responseDataType(String str) {
        return str;
    }

    @ParameterType("http|https")
    public String protocol(String str) {
        return str;
    }

    @ParameterType("Boolean|Double|int|String")
    public String typeOfJava(String str) {
        return str;
    }

    /**
     * Matches a double-quoted string that may contain backslash escapes such as \"; the inner
     * group holds the text without quotes.
     */
    @ParameterType("(\"((?:[^\"\\\\]|\\\\.)*)\")")
    public String pattern(String str) {
        // Quotes are stripped only when present, so "\"abc\"" becomes abc.
        if (str.startsWith("\"")) {
            return str.substring(1, str.length() - 1);
        }
        return str;
    }
}
