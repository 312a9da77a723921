/*
 * Declares the custom Cucumber parameter types used in the API step texts, each returning the
 * matched text unchanged, plus a table-cell converter and a quote-stripping pattern type.
 */
package co.draroren.fw.cucumber.dictionary.api.generic;

import io.cucumber.java.DataTableType;
import io.cucumber.java.ParameterType;

public class CucumberParameterDefinitions {
    @ParameterType("\\{\\{\\$guid}}")
    public String parameterValue(String string) {
        return string;
    }

    @ParameterType("GET|POST|PUT|DELETE")
    public String request(String string) {
        return string;
    }

    @ParameterType("headers|body|query params")
    public String dataType(String string) {
        return string;
    }

    @ParameterType("headers|body")
    public String responseDataType(String string) {
        return string;
    }

    @ParameterType("http|https")
    public String protocol(String string) {
        return string;
    }

    @ParameterType("Boolean|Double|int|String")
    public String typeOfJava(String string) {
        return string;
    }

    /**
     * Lets tables become Map&lt;String, Object&gt;: each cell stays its text.
     */
    @DataTableType
    public Object cell(String cell) {
        return cell;
    }

    /**
     * When the match starts with a double quote, drops its first and last characters, so "\"a.*\""
     * yields a.*; other text is returned as is.
     */
    @ParameterType("(\"((?:[^\"\\\\]|\\\\.)*)\")")
    public String pattern(String string) {
        if (string.startsWith("\"")) {
            return string.substring(1, string.length() - 1);
        }
        return string;
    }
}
