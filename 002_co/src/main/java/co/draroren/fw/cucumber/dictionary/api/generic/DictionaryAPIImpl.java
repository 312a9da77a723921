/*
 * Backs the API steps. Setter methods pass request parts to a RequestHelper, which accumulates
 * them until sendRequest picks the HTTP method by name. The response is then wrapped in a
 * ResponseHelper, and the request is reset. Each verify method reads a field from that last
 * response, from its headers or its JSON body, compares it and throws AssertionError on a
 * mismatch. Calling a verification before any request has been sent raises IllegalStateException.
 */
package co.draroren.fw.cucumber.dictionary.api.generic;

import co.draroren.fw.cucumber.dictionary.api.generic.helpers.RequestHelper;
import co.draroren.fw.cucumber.dictionary.api.generic.helpers.ResponseHelper;
import co.draroren.fw.store.StoreManager;
import co.draroren.fw.store.StoreType;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.restassured.response.Response;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.json.simple.parser.ParseException;

/**
 * The work behind the API steps: builds a request with {@link RequestHelper}, sends it, and checks
 * the last response through {@link ResponseHelper}. A request starts over after each send, keeping
 * only the base URI. Variables go to the current thread's store under their own name, where
 * ParameterProcessor reads {{name}}.
 */
public class DictionaryAPIImpl implements DictionaryAPI {
    /**
     * Accumulates headers, query params, body, certificate and proxy across steps until the next
     * send.
     */
    private final RequestHelper requestHelper = new RequestHelper();
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Null until the first send, then replaced by each later send, so checks always see the latest
     * response.
     */
    private ResponseHelper responseHelper;

    @Override
    public void initSSLCertificates(String certificatePath, String password) {
        try {
            requestHelper.setPfxCertificate(certificatePath, password);
        } catch (GeneralSecurityException e) {
            // The checked GeneralSecurityException is wrapped so the step method needs no throws
            // clause.
            throw new IllegalStateException("Cannot use the client certificate " + certificatePath + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void setBearerToken(String token) {
        requestHelper.setBearerToken(token);
    }

    @Override
    public void setBaseURI(String baseURI) {
        requestHelper.setBaseURI(baseURI);
    }

    @Override
    public void setProxy(String ip, int port, String schema, String userName, String password) {
        requestHelper.setProxy(ip, port, schema, userName, password);
    }

    @Override
    public void setDataFromMap(String dataType, Map<String, Object> params) {
        // The names must match exactly. Headers and query params are added, so repeated steps
        // accumulate, while a body replaces any earlier one.
        switch (dataType) {
            case "headers" -> requestHelper.addHeaders(params);
            case "body" -> requestHelper.setBody(params);
            case "query params" -> requestHelper.addQueryParams(params);
            default -> throw new IllegalArgumentException("Unknown request data type: " + dataType);
        }
    }

    @Override
    public void setParametersFromJsonFile(String dataType, String pathToParams) {
        try {
            // The file must hold a JSON object; its top-level keys become the map handed to
            // setDataFromMap.
            setDataFromMap(dataType, objectMapper.readValue(new File(pathToParams), new TypeReference<Map<String, Object>>() { }));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + pathToParams, e);
        }
    }

    @Override
    public void sendRequest(String request, String url) {
        Response response = switch (request) {
            case "GET" -> requestHelper.sendGet(url);
            case "POST" -> requestHelper.sendPost(url);
            case "PUT" -> requestHelper.sendPut(url);
            case "DELETE" -> requestHelper.sendDelete(url);
            default -> throw new IllegalArgumentException("Unknown request method: " + request);
        };
        responseHelper = new ResponseHelper(response);
        requestHelper.reset();
    }

    @Override
    public void verifyStatusCode(int statusCode) {
        int actual = response().getStatusCode();
        if (actual != statusCode) {
            fail("status code", statusCode, actual);
        }
    }

    @Override
    public void verifyResponseFields(String responseDataType, Map<String, Object> expectedFields) {
        // Expected values pass through String.valueOf, so a table value 3 is compared as "3".
        expectedFields.forEach((field, value) -> verifyFieldWithValue(responseDataType, field, String.valueOf(value)));
    }

    @Override
    public void verifyFieldWithValue(String responseDataType, String fieldName, String expectedValue) {
        String actual = fieldValue(responseDataType, fieldName);
        // A missing field gives null as actual, which fails and shows as "actual <null>".
        if (!expectedValue.equals(actual)) {
            fail(describe(responseDataType, fieldName), expectedValue, actual);
        }
    }

    @Override
    public void verifyFieldWithContainedValue(String responseDataType, String fieldName, String expectedValue) {
        String actual = fieldValue(responseDataType, fieldName);
        // A missing field fails instead of throwing a NullPointerException from contains.
        if (actual == null || !actual.contains(expectedValue)) {
            fail(describe(responseDataType, fieldName) + " containing", expectedValue, actual);
        }
    }

    @Override
    public void verifyFieldExistsInResponse(String responseDataType, String fieldName) {
        if (fieldValue(responseDataType, fieldName) == null) {
            throw new AssertionError(describe(responseDataType, fieldName) + " is missing from the response");
        }
    }

    /**
     * A body field has the type of its JSON value; a header has the type its text reads as in
     * JSON, so "12" is an int and "abc" a String.
     */
    @Override
    public void verifyFieldType(String responseDataType, String fieldName, String typeOfJava) {
        // Works on the JsonNode rather than the text so that the JSON type survives.
        String actual = javaType(fieldNode(responseDataType, fieldName));
        if (!typeOfJava.equals(actual)) {
            fail(describe(responseDataType, fieldName) + " type", typeOfJava, actual);
        }
    }

    @Override
    public void verifyFieldMatchPattern(String responseDataType, String fieldName, String pattern) {
        String actual = fieldValue(responseDataType, fieldName);
        // String.matches needs the whole value to match: "u-\\d+" accepts "u-7" but not "id u-7".
        if (actual == null || !actual.matches(pattern)) {
            fail(describe(responseDataType, fieldName) + " matching", pattern, actual);
        }
    }

    @Override
    public void defineVariableFromResponseAsName(String responseDataType, String fieldName, String variableName) {
        // A missing field stores null under the name, so a later {{name}} stays unresolved.
        defineVariableAsName(fieldValue(responseDataType, fieldName), variableName);
    }

    @Override
    public void defineVariableAsName(String variableValue, String variableName) {
        StoreManager.getStore(StoreType.LOCAL_THREAD).putValueInStore(variableName, variableValue);
    }

    private ResponseHelper response() {
        if (responseHelper == null) {
            throw new IllegalStateException("No request has been sent in this scenario");
        }
        return responseHelper;
    }

    private String fieldValue(String responseDataType, String fieldName) {
        // Any data type other than "headers" reads from the body.
        if ("headers".equals(responseDataType)) {
            return response().getHeaderField(fieldName);
        }
        try {
            return response().getBodyField(fieldName);
        } catch (ParseException e) {
            throw new IllegalStateException("The response body is not a JSON object: " + e, e);
        }
    }

    private JsonNode fieldNode(String responseDataType, String fieldName) {
        try {
            if ("headers".equals(responseDataType)) {
                return response().getNodeOfHeaderField(fieldName);
            }
            // Dots become JSON Pointer steps, so "address.street" becomes "/address/street"; an
            // absent path gives a MissingNode.
            return response().getRootNodeOfBody().at(JsonPointer.compile("/" + fieldName.replace('.', '/')));
        } catch (IOException e) {
            throw new UncheckedIOException("The response body is not JSON", e);
        }
    }

    /**
     * The checks run in order. A whole number too large for an int falls through to the node type
     * name "NUMBER", and objects, arrays and JSON null give "OBJECT", "ARRAY" and "NULL".
     */
    private static String javaType(JsonNode node) {
        if (node.isMissingNode()) {
            return "nothing";
        }
        if (node.isBoolean()) {
            return "Boolean";
        }
        if (node.isInt()) {
            return "int";
        }
        if (node.isFloatingPointNumber()) {
            return "Double";
        }
        return node.isTextual() ? "String" : node.getNodeType().toString();
    }

    private static String describe(String responseDataType, String fieldName) {
        return responseDataType + " field '" + fieldName + "'";
    }

    /**
     * The "expected <x> but actual <y>" form is the one ErrorMessageProcessor reads back.
     */
    private static void fail(String what, Object expected, Object actual) {
        // For example, fail("status code", 200, 404) gives "status code: expected <200> but actual
        // <404>".
        throw new AssertionError(what + ": expected <" + expected + "> but actual <" + actual + ">");
    }
}
