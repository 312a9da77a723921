/*
 * Turns the English API steps of Cucumber feature files into calls on an injected DictionaryAPI
 * implementation, while itself implementing the same interface so each step method mirrors one
 * interface method. Every step first asks StepConditionHelper whether steps may run and returns
 * without effect when it says no. Otherwise it passes its free-text arguments through one
 * ParameterProcessor, writes a step line to the report and delegates with the processed values.
 * The class holds only the delegate and the processor, so any request or response state, and any
 * order the steps must follow, belongs to the delegate.
 */
package co.draroren.fw.cucumber.dictionary.api.generic;

import co.draroren.fw.cucumber.ParameterProcessor;
import co.draroren.fw.cucumber.dictionary.generic.helpers.StepConditionHelper;
import co.draroren.fw.report.observer.Report;

import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import io.cucumber.java.en.When;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class defines step definitions to interact with a web api.
 */
public class APIStepDefinitions implements DictionaryAPI {
    /**
     * Receives every call once its arguments are processed; Spring supplies it through the
     * constructor.
     */
    private final DictionaryAPI apiDictionary;
    /**
     * One processor is shared by all steps of this instance; its transformString and transformMap
     * results replace the raw feature-file text before logging and delegation.
     */
    private final ParameterProcessor parameterProcessor = new ParameterProcessor();

    @Autowired
    public APIStepDefinitions(DictionaryAPI apiDictionary) {
        this.apiDictionary = apiDictionary;
    }

    @Override
    @Given("user has initialized the SSL and certificates at {string} with password {string}")
    public void initSSLCertificates(String certificatePath, String password) {
        // The skip guard used by every step: when canProceed is false the step returns quietly, so
        // neither the report nor the delegate sees it.
        if (! StepConditionHelper.canProceed()) {
            return;
        }
        // Both values are processed before use; the report then shows the processed path but only
        // asterisks for the password, so the password text never reaches it.
        certificatePath = parameterProcessor.transformString(certificatePath);
        password = parameterProcessor.transformString(password);
        Report.info("Step: user has initialized the SSL and certificates" +
                " at " + certificatePath +
                " with password " + "*****");
        apiDictionary.initSSLCertificates(certificatePath, password);
    }

    @Override
    @When("user sets the bearer token {string}")
    public void setBearerToken(String token) {
        if (! StepConditionHelper.canProceed()) {
            return;
        }
        // The token is transformed like any other text but is logged only as asterisks.
        token = parameterProcessor.transformString(token);
        Report.info("Step: user sets the bearer token " + "*****");
        apiDictionary.setBearerToken(token);
    }

    @Override
    @Then("user sets {string} base URI")
    public void setBaseURI(String baseURI) {
        if (! StepConditionHelper.canProceed()) {
            return;
        }
        // Processing comes before logging, so the report shows the URI actually handed to the
        // delegate.
        baseURI = parameterProcessor.transformString(baseURI);
        Report.info("Step: user sets "+ baseURI +" base URI");
        apiDictionary.setBaseURI(baseURI);
    }

    @Override
    @Then("user sets proxy. server = {string}:{int}, protocol = {protocol}, user name = {string}, password = {string}")
    public void setProxy(String ip, int port, String schema, String userName, String password) {
        if (! StepConditionHelper.canProceed()) {
            return;
        }
        // The port arrives as an int from {int} and skips processing; the schema is already
        // limited to http or https by the protocol parameter type, yet still goes through
        // transformString like the other text.
        ip = parameterProcessor.transformString(ip);
        schema = parameterProcessor.transformString(schema);
        userName = parameterProcessor.transformString(userName);
        password = parameterProcessor.transformString(password);
        Report.info("Step: user sets proxy. server = " +
                ip + ":" + port +
                ", protocol = " + schema +
                ", user name = " + userName +
                ", password = " + "*****");
        apiDictionary.setProxy(ip, port, schema, userName, password);
    }


    @Override
    @When("user sets the following {dataType} parameters")
    public void setDataFromMap(String dataType, Map<String, Object> params) {
        if (! StepConditionHelper.canProceed()) {
            return;
        }
        // The whole table map is replaced by the processor's result; dataType needs no processing
        // because its parameter type only admits headers, body or query params.
        params = parameterProcessor.transformMap(params);
        Report.info("Step: user sets the following "+ dataType + " parameters " +params);
        apiDictionary.setDataFromMap(dataType, params);
    }

    @Override
    @When("user sets the {dataType} parameters from {string} json file")
    public void setParametersFromJsonFile(String dataType, String pathToParams) {
        if (! StepConditionHelper.canProceed()) {
            return;
        }
        // Only the file path is processed; reading the JSON is left to the delegate.
        pathToParams = parameterProcessor.transformString(pathToParams);
        Report.info("Step: user sets the " + dataType + "parameters from " + pathToParams + " json file");
        apiDictionary.setParametersFromJsonFile(dataType, pathToParams);
    }

    @Override
    @When("user sends {request} to {string}")
    public void sendRequest(String request, String url) {
        if (! StepConditionHelper.canProceed()) {
            return;
        }
        // The verb comes from the request parameter type (GET, POST, PUT or DELETE) and is passed
        // exactly as matched; only the URL is processed.
        url = parameterProcessor.transformString(url);
        Report.info("Step: user sends "+ request + " to " + url);
        apiDictionary.sendRequest(request, url);
    }

    @Override
    @Then("user should receive a response with status code {int}")
    public void verifyStatusCode(int statusCode) {
        if (! StepConditionHelper.canProceed()) {
            return;
        }
        // The expected code is an int taken from the step text, so there is nothing to process.
        Report.info("Step: user should receive a response with status code " + statusCode);
        apiDictionary.verifyStatusCode(statusCode);
    }

    @Override
    @Then("the response should contain the following {responseDataType} fields")
    public void verifyResponseFields(String responseDataType, Map<String, Object> expectedFields) {
        if (! StepConditionHelper.canProceed()) {
            return;
        }
        // Expected values are processed as a map; responseDataType is limited to headers or body
        // by its parameter type and passes unchanged.
        expectedFields = parameterProcessor.transformMap(expectedFields);
        Report.info("Step: the response should contain the following fields" + expectedFields);
        apiDictionary.verifyResponseFields(responseDataType, expectedFields);
    }

    @Override
    @Then("the response should contain a {responseDataType} field {string} with contained value {string}")
    public void verifyFieldWithContainedValue(String responseDataType, String fieldName, String expectedValue){
        if (! StepConditionHelper.canProceed()) {
            return;
        }
        // Differs from verifyFieldWithValue only in the delegate method it calls; in both, the
        // field name and the expected value are processed.
        fieldName = parameterProcessor.transformString(fieldName);
        expectedValue = parameterProcessor.transformString(expectedValue);
        Report.info("Step: the response should contain a " + responseDataType +
                " field " + fieldName +
                " with contained value " + expectedValue);
        apiDictionary.verifyFieldWithContainedValue(responseDataType, fieldName, expectedValue);
    }

    @Override
    @Then("the response should contain a {responseDataType} field {string} with value {string}")
    public void verifyFieldWithValue(String responseDataType, String fieldName, String expectedValue) {
        if (! StepConditionHelper.canProceed()) {
            return;
        }
        fieldName = parameterProcessor.transformString(fieldName);
        expectedValue = parameterProcessor.transformString(expectedValue);
        Report.info("Step: the response should contain a " + responseDataType +
                " field " + fieldName +
                " with value " + expectedValue);
        apiDictionary.verifyFieldWithValue(responseDataType, fieldName, expectedValue);
    }

    @Override
    @Then("the response should contain a {responseDataType} field {string}")
    public void verifyFieldExistsInResponse(String responseDataType, String fieldName) {
        if (! StepConditionHelper.canProceed()) {
            return;
        }
        fieldName = parameterProcessor.transformString(fieldName);
        Report.info("Step: the response should contain a " + responseDataType +
                " field " + fieldName);
        apiDictionary.verifyFieldExistsInResponse(responseDataType, fieldName);
    }

    @Override
    @Then("the response should contain a {responseDataType} field {string} whose type is {typeOfJava}")
    public void verifyFieldType(String responseDataType, String fieldName, String typeOfJava) {
        if (! StepConditionHelper.canProceed()) {
            return;
        }
        // typeOfJava is one of Boolean, Double, int or String from its parameter type and is
        // passed unprocessed.
        fieldName = parameterProcessor.transformString(fieldName);
        Report.info("Step: the response should contain a " + responseDataType +
                " field " + fieldName +
                " whose type is " + typeOfJava);
        apiDictionary.verifyFieldType(responseDataType, fieldName, typeOfJava);
    }

    @Override
    @Then("the response should contain a {responseDataType} field {string} whose match the {string} pattern")
    public void verifyFieldMatchPattern(String responseDataType, String fieldName, String pattern) {
        if (! StepConditionHelper.canProceed()) {
            return;
        }
        // Only the field name is processed; the pattern text reaches the delegate as written in
        // the step.
        fieldName = parameterProcessor.transformString(fieldName);
        Report.info("Step: the response should contain a " + responseDataType +
                " field " + fieldName +
                " whose match the " + pattern + " pattern");
        apiDictionary.verifyFieldMatchPattern(responseDataType, fieldName, pattern);
    }

    @Override
    @Then("user defines variable from {string} field in response {responseDataType} as name {string}")
    public void defineVariableFromResponseAsName(String fieldName, String responseDataType, String variableName) {
        if (! StepConditionHelper.canProceed()) {
            return;
        }
        // The step text names the field before the data type, so the delegate call below reorders
        // them to the interface's order of data type, field name, variable name.
        fieldName = parameterProcessor.transformString(fieldName);
        variableName = parameterProcessor.transformString(variableName);
        Report.info("Step: user defines variable from " + fieldName +
                " field in response " + responseDataType +
                " as name " + variableName);
        apiDictionary.defineVariableFromResponseAsName(responseDataType, fieldName, variableName);
    }

    @Override
    @Then("user defines variable {string} as name {string}")
    public void defineVariableAsName(String variableValue, String variableName) {
        if (! StepConditionHelper.canProceed()) {
            return;
        }
        // Both the value and the name are processed before delegation, unlike the response-based
        // variant where only the field and variable names are.
        variableValue = parameterProcessor.transformString(variableValue);
        variableName = parameterProcessor.transformString(variableName);
        Report.info("Step: user defines variable " + variableValue +
                " as name " + variableName);
        apiDictionary.defineVariableAsName(variableValue, variableName);
    }
}
