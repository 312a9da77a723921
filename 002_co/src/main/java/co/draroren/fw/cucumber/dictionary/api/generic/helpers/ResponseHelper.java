/*
 * Reads values out of a RestAssured response for the verification steps, either as raw strings or
 * as Jackson nodes. Body fields are found by a dot-separated path through the JSON parsed with
 * json-simple, and header fields by name. nodeOfText turns either kind of text into a JsonNode, so
 * callers can compare types and values the same way. Lombok adds a getter for the wrapped
 * response.
 */
package co.draroren.fw.cucumber.dictionary.api.generic.helpers;

import co.draroren.fw.report.observer.Report;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.restassured.response.Response;

import lombok.Getter;

import org.codehaus.groovy.runtime.StringGroovyMethods;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@Getter
public class ResponseHelper {
    private final Response response;

    public ResponseHelper(Response response) {
        this.response = response;
    }

    public int getStatusCode(){
        // Logs the full body text each time the status code is read.
        Report.info("response is: " + response.getBody().asString());
        return this.response.getStatusCode();
    }

    public JsonNode getNodeOfBodyField(String fieldName) throws JsonProcessingException, ParseException {
        return nodeOfText(extractValueFromJson(this.response, fieldName));
    }

    public JsonNode getNodeOfHeaderField(String fieldName) {
        return nodeOfText(response.getHeader(fieldName));
    }

    /**
     * FAIL_ON_TRAILING_TOKENS makes text like "12 abc" fail instead of reading as 12, so it falls
     * back to a text node; "42" becomes a numeric node and "hello" a text node.
     */
    private static JsonNode nodeOfText(String fieldText) {
        ObjectMapper objectMapper = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
        // A missing field gives a missing node, and a value that is not JSON text is a plain string.
        if (fieldText == null) {
            return MissingNode.getInstance();
        }
        try {
            return objectMapper.readTree(fieldText);
        } catch (JsonProcessingException plainText) {
            return TextNode.valueOf(fieldText);
        }
    }

    public String getBodyField(String fieldName) throws ParseException {
        return extractValueFromJson(this.response, fieldName);
    }

    public String getHeaderField(String fieldName){
        return response.getHeader(fieldName);
    }

    public JsonNode getRootNodeOfBody() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        // Unlike nodeOfText, this fails with JsonProcessingException when the body is not JSON.
        return objectMapper.readTree(this.response.getBody().asString());
    }

    // Follows the dot-separated path; string values holding JSON are parsed so the path can continue into them
    private static String extractValueFromJson(Response response, String path) throws ParseException {
        JSONParser parser = new JSONParser();
        String responseBody = response.body().asString();
        // The body must be a JSON object at its root; a top-level array fails the cast.
        JSONObject rootObject = (JSONObject) parser.parse(responseBody);

        String[] keys = path.split("\\.");
        Object currentObject = rootObject;

        // A scalar reached before the path ends is kept as is, so further keys are ignored: path
        // a.b on {"a":5} returns "5".
        for (String key : keys) {
            if (currentObject instanceof JSONObject) {
                // A missing key yields null, which stays null through the remaining keys, so the
                // method returns null and getNodeOfBodyField then gives a missing node.
                currentObject = ((JSONObject) currentObject).get(key);
            } else if (currentObject instanceof JSONArray) {
                if (!StringGroovyMethods.isInteger(key)) {
                    throw new IllegalArgumentException("Expected array index but was: " + key);
                }
                int index = Integer.parseInt(key);
                currentObject = ((JSONArray) currentObject).get(index);
            }

            // With body {"data":"{\"id\":5}"}, path data.id reaches the string, parses it into an
            // object, then reads id and returns "5".
            if (currentObject instanceof String) {
                String stringValue = (String) currentObject;
                try {
                    currentObject = parser.parse(stringValue);
                } catch (ParseException ignored) {
                    currentObject = stringValue;
                }
            }
        }

        return currentObject != null ? currentObject.toString() : null;
    }
}
