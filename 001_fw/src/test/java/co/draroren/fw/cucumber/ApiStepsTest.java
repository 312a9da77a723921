/*
 * Exercises the API step glue end to end against two loopback servers. Before all tests it starts
 * a plain HTTP server on a free port, which echoes each request back as JSON and also answers as a
 * Basic-authenticated proxy. It also starts an HTTPS server that demands a client certificate.
 * Then it writes a copy of the feature file with the real ports filled in. Each test runs that
 * copy through the Cucumber engine with EngineTestKit and counts the succeeded and failed test
 * events. The current thread's store carries the canProceed flag between a test and the steps it
 * runs, and it is cleared after each test.
 */
package co.draroren.fw.cucumber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectFile;

import co.draroren.fw.cucumber.dictionary.api.generic.helpers.ResponseHelper;
import co.draroren.fw.cucumber.dictionary.generic.helpers.StepConditionHelper;
import co.draroren.fw.store.StoreManager;
import co.draroren.fw.store.StoreType;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import io.restassured.builder.ResponseBuilder;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.platform.testkit.engine.EngineExecutionResults;
import org.junit.platform.testkit.engine.EngineTestKit;

/**
 * Runs features/api.feature through the Cucumber engine with glue co.draroren.fw.cucumber against
 * an HTTP server (which also acts as a proxy) and a mutual-TLS server, both on loopback.
 */
class ApiStepsTest {
    /**
     * Shared by echo and respond: it parses request bodies into trees and writes every response
     * map as JSON bytes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Counter behind the ids of created resources, giving "u-1", "u-2" and so on. It is never
     * reset, so the ids keep rising across all tests of the class.
     */
    private static final AtomicInteger IDS = new AtomicInteger();
    private static HttpServer server;
    private static HttpsServer secureServer;
    private static Path feature;

    @BeforeAll
    static void startServers() throws Exception {
        // Port 0 lets the system choose a free port, read back later through getAddress(); backlog
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ApiStepsTest::echo);
        server.start();

        // The same PKCS12 store serves as both key and trust material, so the server trusts a
        // client that presents the certificate from this same file.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("src/test/resources/ssl/client.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The configurator runs for each new TLS connection, and it sets the parameters that
        // connection uses.
        secureServer.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = sslContext.getDefaultSSLParameters();
                // Requiring client authentication makes the handshake fail for a client without a
                // certificate, so reaching /secure at all proves the certificate was sent.
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        // The cast holds because this context belongs to an HttpsServer; the reply names the
        // authenticated peer so a step can check which certificate was used.
        secureServer.createContext("/secure", exchange -> respond(exchange, 200,
                Map.of("client", ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName())));
        secureServer.start();

        // The ports are only known once both servers have started, so the placeholders can only be
        // filled in at this point.
        String text = Files.readString(Paths.get("src/test/resources/features/api.feature"))
                .replace("${port}", String.valueOf(server.getAddress().getPort()))
                .replace("${securePort}", String.valueOf(secureServer.getAddress().getPort()));
        // Written under target, so the feature in src/test/resources keeps its placeholders for
        // the next run.
        feature = Paths.get("target/features/api.feature");
        Files.createDirectories(feature.getParent());
        Files.writeString(feature, text);
    }

    @AfterAll
    static void stopServers() {
        // A delay of 0 stops the servers without waiting for open exchanges to finish.
        server.stop(0);
        secureServer.stop(0);
    }

    @AfterEach
    void letStepsProceed() {
        // The store is per thread and tests can run on the same thread, so a false flag left by
        // one test would otherwise silence the steps of the next.
        StoreManager.getStore(StoreType.LOCAL_THREAD).putValueInStore(StepConditionHelper.CAN_PROCEED_KEY, null);
    }

    @Test
    void everyStepRunsAndAWrongExpectationFails() {
        // Null means no tag filter, so every scenario in the feature runs.
        EngineExecutionResults results = runFeature(null);

        // The message supplier builds the list of failures only when the count is wrong.
        assertEquals(4, results.testEvents().succeeded().count(), () -> failures(results));
        // Unwraps each failed event into the Throwable carried by its TestExecutionResult; both
        // orElseThrow calls expect a failed event to carry one.
        List<Throwable> failed = results.testEvents().failed().stream()
                .map(event -> event.getPayload(org.junit.platform.engine.TestExecutionResult.class).orElseThrow()
                        .getThrowable().orElseThrow())
                .collect(Collectors.toList());
        assertEquals(1, failed.size());
        assertTrue(failed.get(0) instanceof AssertionError);
        // The text follows the "expected <x> but actual <y>" form of DictionaryAPIImpl.fail. The
        // echo reports GET in its method field where the scenario expects POST.
        assertEquals("body field 'method': expected <POST> but actual <GET>", failed.get(0).getMessage());
    }

    @Test
    void stepsDoNothingWhenTheyMayNotProceed() {
        // With Boolean.FALSE under the key, StepConditionHelper.canProceed() returns false, so
        // steps that consult it skip their work.
        StoreManager.getStore(StoreType.LOCAL_THREAD).putValueInStore(StepConditionHelper.CAN_PROCEED_KEY, false);

        // Only the scenario that would fail runs here, so its passing shows that its assertion
        // step did nothing.
        EngineExecutionResults results = runFeature("@wrong-expectation");

        assertEquals(1, results.testEvents().succeeded().count(), () -> failures(results));
        assertEquals(0, results.testEvents().failed().count());
    }

    @Test
    void bodyFieldNodesOfTextNumbersAndMissingFields() throws Exception {
        // ResponseBuilder makes a RestAssured Response in memory, so ResponseHelper is tested
        // without a server.
        ResponseHelper response = new ResponseHelper(new ResponseBuilder().setStatusCode(200)
                .setBody("{\"street\":\"12 Main Street\",\"age\":30}").build());

        // The nodes keep their JSON types: the text stays a TextNode and 30 becomes an IntNode,
        // not a string.
        assertEquals(TextNode.valueOf("12 Main Street"), response.getNodeOfBodyField("street"));
        assertEquals(IntNode.valueOf(30), response.getNodeOfBodyField("age"));
        // An absent field gives a MissingNode rather than null, which is what
        // DictionaryAPIImpl.javaType reports as "nothing".
        assertTrue(response.getNodeOfBodyField("city").isMissingNode());
    }

    private static EngineExecutionResults runFeature(String tags) {
        // "cucumber" is the engine id. The glue is the package the step definitions are searched
        // in, and quiet publishing turns off the report-publishing notice.
        EngineTestKit.Builder builder = EngineTestKit.engine("cucumber")
                .configurationParameter("cucumber.glue", "co.draroren.fw.cucumber")
                .configurationParameter("cucumber.publish.quiet", "true")
                .selectors(selectFile(feature.toFile()));
        if (tags != null) {
            builder.configurationParameter("cucumber.filter.tags", tags);
        }
        return builder.execute();
    }

    /**
     * Joins every failed event, containers included, one per line, for assertion messages.
     */
    private static String failures(EngineExecutionResults results) {
        return results.allEvents().failed().stream().map(Object::toString).collect(Collectors.joining("\n"));
    }

    /**
     * Describes the request it got. A request with an absolute URI came through it as a proxy,
     * which asks for Basic credentials first.
     */
    private static void echo(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, Object> echo = new LinkedHashMap<>();
        // A client that uses this server as its proxy sends the full URL in the request line,
        // which is how proxied requests are told apart from direct ones.
        if (uri.isAbsolute()) {
            String proxyAuth = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            // A first proxied request without credentials gets 407 with a Basic challenge, which
            // makes the client retry with a Proxy-Authorization header.
            if (proxyAuth == null) {
                exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"test\"");
                respond(exchange, 407, Map.of());
                return;
            }
            echo.put("proxiedHost", uri.getHost());
            // substring(6) drops the six characters of "Basic ", the rest is Base64-decoded, and
            // the part before the first colon is the user; for example, "Basic " plus the encoding
            // of "bob:pw" gives "bob".
            echo.put("proxyUser", new String(Base64.getDecoder().decode(proxyAuth.substring(6)), StandardCharsets.UTF_8).split(":")[0]);
        }
        echo.put("method", exchange.getRequestMethod());
        echo.put("path", uri.getPath());
        // LinkedHashMap keeps the query order. The split limit of 2 keeps any later '=' inside the
        // value, so "a=b=c" gives a -> "b=c", and values are URL-decoded, so "%20" becomes a
        // space.
        Map<String, String> query = new LinkedHashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        echo.put("query", query);
        echo.put("auth", exchange.getRequestHeaders().getFirst("Authorization"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        // An empty body leaves out the body field instead of failing in readTree.
        if (body.length > 0) {
            echo.put("body", MAPPER.readTree(body));
        }
        // Fixed values of three JSON kinds, an int, a double and a boolean, give type and value
        // checks known answers.
        echo.put("count", 3);
        echo.put("price", 9.5);
        echo.put("active", true);
        // The request id is echoed only when one was sent, so a step can check that a header it
        // set reached the server.
        String requestId = exchange.getRequestHeaders().getFirst("X-Request-Id");
        if (requestId != null) {
            exchange.getResponseHeaders().set("X-Request-Id", requestId);
        }
        // A numeric header value lets verifyFieldType read a header as int.
        exchange.getResponseHeaders().set("X-Count", "12");
        // POST is treated as creating a resource: it gets status 201 and a fresh id, and every
        // other method gets 200.
        boolean created = "POST".equals(exchange.getRequestMethod());
        if (created) {
            echo.put("id", "u-" + IDS.incrementAndGet());
        }
        respond(exchange, created ? 201 : 200, echo);
    }

    private static void respond(HttpExchange exchange, int status, Map<String, ?> json) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The content length is the exact byte count of the JSON. close() then finishes the
        // exchange, and without it the client would wait for the end of the body.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
