/*
 * Loads a key store of the given type from a file. It hands the store to an Apache HttpClient
 * SSLSocketFactory and returns a new RestAssured specification configured with that factory.
 */
package co.draroren.fw.cucumber.dictionary.api.generic.helpers;

import io.restassured.RestAssured;
import io.restassured.config.SSLConfig;
import io.restassured.specification.RequestSpecification;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Builds request specifications that present a client certificate. The server is trusted through
 * the JVM's default trust store.
 */
public class SslHelper {

    public RequestSpecification clientCertSpecification(String pathToKeyStore, String password, String keystoreType)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // The type is a KeyStore name such as "PKCS12" or "JKS".
        KeyStore keyStore = KeyStore.getInstance(keystoreType);
        try (InputStream in = new FileInputStream(pathToKeyStore)) {
            keyStore.load(in, password.toCharArray());
        } catch (IOException | CertificateException e) {
            throw new IllegalArgumentException("Cannot read key store " + pathToKeyStore + ": " + e.getMessage(), e);
        }
        // The one password both opens the store and unlocks its private key.
        SSLSocketFactory socketFactory = new SSLSocketFactory(keyStore, password);
        // The SSL config is set on this specification only, not on RestAssured's global defaults.
        return RestAssured.given()
                .config(RestAssured.config().sslConfig(SSLConfig.sslConfig().sslSocketFactory(socketFactory)));
    }
}
