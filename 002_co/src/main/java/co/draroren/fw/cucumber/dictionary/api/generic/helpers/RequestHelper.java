/*
 * Builds and sends RestAssured requests for the API steps, keeping one mutable request
 * specification. Setup methods add headers, query parameters, proxy, certificates and a body to it
 * before a send method uses it. The base URI and the body map are kept beside the specification:
 * reset starts a new specification, reapplies the remembered base URI and empties the body, so the
 * URI survives a reset while headers and body do not. Body values are merged by slash-separated
 * paths, letting later steps change nested entries of an earlier body.
 */
package co.draroren.fw.cucumber.dictionary.api.generic.helpers;

import co.draroren.fw.report.observer.Report;

import io.restassured.RestAssured;
import io.restassured.response.Response;
import io.restassured.specification.ProxySpecification;
import io.restassured.specification.RequestSpecification;

import java.io.File;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

public class RequestHelper {
    @Getter
    private RequestSpecification request;
    private final SslHelper sslHelper;
    private String baseURI = null;
    @Getter
    private Map<String, Object> body = new HashMap<>();

    public RequestHelper() {
        this.sslHelper = new SslHelper();
        reset();
    }

    public RequestHelper(RequestSpecification request) {
        this.sslHelper = new SslHelper();
        // reset runs first and the given specification then replaces the fresh one; at this point
        // the body is empty and no base URI has been applied.
        reset();
        this.request = request;
    }

    public RequestSpecification reset() {
        this.request = RestAssured.given();
        if (baseURI != null) {
            setBaseURI(baseURI);
        }
        body.clear();
        return this.request;
    }

    public RequestSpecification setBody(Map<String, Object> map) {
        // Entries are merged into the kept body rather than replacing it, so {"user/name":"b"} on
        // a body {"user":{"name":"a"}} changes only name, to b.
        updateMapWithPaths(body, map);
        return this.request.body(body);
    }

    public RequestSpecification addHeaders(Map<String, Object> map) {
        return this.request.headers(map);
    }

    public RequestSpecification addQueryParams(Map<String, Object> map) {
        return this.request.queryParams(map);
    }

    public RequestSpecification setBaseURI(String baseURI) {
        this.baseURI = baseURI;
        return this.request.baseUri(this.baseURI);
    }

    public RequestSpecification setPfxCertificate(String pathToFile, String password)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Sets a process-wide system property rather than a per-request setting, pointing the
        // trust store at src/test/resources/cacerts under the working directory.
        System.setProperty("javax.net.ssl.trustStore",
                Paths.get(new File("").getAbsolutePath(), "src/test/resources", "cacerts").toString());
        // The PKCS12 client-certificate specification from SslHelper takes in the current
        // request's settings through spec, and the combined result replaces the held request.
        this.request = sslHelper.clientCertSpecification(pathToFile, password, "PKCS12").spec(request);
        return this.request;
    }

    public RequestSpecification setBearerToken(String jwt) {
        return request.header("Authorization", "Bearer " + jwt);
    }

    public RequestSpecification setProxy(String ip, int port, String schema, String userName, String password) {
        request.proxy(ProxySpecification.host(ip).and()
                .withPort(port).and()
                .withScheme(schema)
                .withAuth(userName, password));
        return this.request;
    }

    public void updateMapWithPaths(Map<String, Object> targetMap, Map<String, Object> updateMap) {
        for (Map.Entry<String, Object> entry : updateMap.entrySet()) {
            String keyPath = entry.getKey();
            Object newValue = entry.getValue();
            updateValueInMap(targetMap, keyPath, newValue);
        }
    }

    // Walks the slash-separated key path through nested maps and lists and sets the value at its end
    private void updateValueInMap(Map<String, Object> map, String keyPath, Object newValue) {
        // Map levels are entered by key and list levels by numeric index: "items/0/id" reads list
        // items, takes its first element and sets id there; a key with no slash is set directly on
        // the top-level map.
        String[] keys = keyPath.split("/");
        Object current = map;

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (current instanceof Map) {
                if (i == keys.length - 1) {
                    ((Map) current).put(key, newValue);
                    return;
                } else {
                    // If a middle key is absent, current becomes null, which is neither a Map nor
                    // a List, so the remaining keys are passed over and the value is not set.
                    current = ((Map) current).get(key);
                }
            } else if (current instanceof List) {
                // A non-numeric key at a list level raises NumberFormatException, and an index
                // past the end raises IndexOutOfBoundsException.
                int index = Integer.parseInt(key);
                if (i == keys.length - 1) {
                    ((List) current).set(index, newValue);
                    return;
                } else {
                    current = ((List) current).get(index);
                }
            }
        }
    }

    public Response sendGet(String url) {
        return request.get(url);
    }

    public Response sendPost(String url) {
        // Of the send methods, only POST logs the accumulated body before sending.
        Report.info("the body of request is: " + body.toString());
        return request.post(url);
    }

    public Response sendPut(String url) {
        return request.put(url);
    }

    public Response sendDelete(String url) {
        return request.delete(url);
    }
}
