/*
 * Lists the operations behind the generic API steps: client setup, request data, sending, response
 * checks and variable definition. APIStepDefinitions both implements it and forwards each call to
 * another injected implementation.
 */
package co.draroren.fw.cucumber.dictionary.api.generic;

import java.util.Map;

public interface DictionaryAPI {
    void initSSLCertificates(String certificatePath, String password);

    void setBearerToken(String token);

    void setBaseURI(String baseURI);

    void setProxy(String ip, int port, String schema, String userName, String password);

    /**
     * dataType is one of headers, body or query params, as the step parameter types admit;
     * responseDataType in the methods below is headers or body.
     */
    void setDataFromMap(String dataType, Map<String, Object> params);

    void setParametersFromJsonFile(String dataType, String pathToParams);

    void sendRequest(String request, String url);

    void verifyStatusCode(int statusCode);

    void verifyResponseFields(String responseDataType, Map<String, Object> expectedFields);

    void verifyFieldWithValue(String responseDataType, String fieldName, String expectedValue);

    void verifyFieldWithContainedValue(String responseDataType, String fieldName, String expectedValue);

    void verifyFieldExistsInResponse(String responseDataType, String fieldName);

    void verifyFieldType(String responseDataType, String fieldName, String typeOfJava);

    void verifyFieldMatchPattern(String responseDataType, String fieldName, String pattern);

    void defineVariableFromResponseAsName(String responseDataType, String fieldName, String variableName);

    void defineVariableAsName(String variableValue, String variableName);
}
