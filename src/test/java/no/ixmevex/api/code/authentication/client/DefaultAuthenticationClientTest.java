/*
 * Runs DefaultAuthenticationClient against an AuthenticationServiceStub that starts once for the
 * class on a free loopback port. It uses the certificate and RSA key stored under alias
 * demo-client in stubs/client.p12. Each test builds its own client from that shared key material.
 * Together they cover token issue, user authentication, how service errors and unreadable error
 * bodies become AuthenticationClientException, the builder's null checks, and the proxy settings
 * the builder writes into JVM-wide system properties, which are cloned before each test and
 * restored after it.
 */
package no.ixmevex.api.code.authentication.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import authservice.AuthenticationServiceStub;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Properties;

import no.ixmevex.api.code.authentication.client.example.AuthenticationClientExample;
import no.ixmevex.api.code.authentication.client.exception.AuthenticationClientException;
import no.ixmevex.api.code.authentication.client.model.AccessTokenResponse;
import no.ixmevex.api.code.authentication.client.model.UserAuthentication;
import no.ixmevex.api.code.authentication.client.model.UserCredentials;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultAuthenticationClientTest {

    /**
     * Must equal a keystore alias, because the service registers each certificate under its alias
     * as client id and loadKey looks the key up by the same name.
     */
    static final String CLIENT_ID = "demo-client";

    private static AuthenticationServiceStub stub;
    private static X509Certificate certificate;
    private static RSAPrivateKey privateKey;

    private Properties savedProperties;

    @BeforeClass
    public static void startStub() throws Exception {
        // Port 0 lets the OS pick a free port, and url() reports the chosen one; the keystore
        // paths here and in the service are relative, so tests must run from the project root.
        stub = new AuthenticationServiceStub(0);
        final KeyStore.PrivateKeyEntry key = AuthenticationClientExample.loadKey("stubs/client.p12", AuthenticationServiceStub.KEYSTORE_PASSWORD, CLIENT_ID);
        certificate = (X509Certificate) key.getCertificate();
        privateKey = (RSAPrivateKey) key.getPrivateKey();
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void saveProperties() {
        // The builder writes proxy settings into System properties, so a full clone is taken here
        // for restoreProperties to put back; without it one proxy test would leak its settings
        // into the next.
        savedProperties = (Properties) System.getProperties().clone();
    }

    @After
    public void restoreProperties() {
        System.setProperties(savedProperties);
    }

    private static AuthenticationClient client(final String serverUrl, final String clientId) {
        return DefaultAuthenticationClient.builder(serverUrl, clientId, certificate, privateKey).build();
    }

    private static UserCredentials alice(final String secret) {
        return UserCredentials.builder().userId("alice").appId("demo-app").secret(secret).build();
    }

    @Test
    public void requestAccessTokenIsIssuedOnlyToTheRegisteredClientId() {
        // The certificate's alias is demo-client, so an assertion with iss demo-client passes the
        // service's last check and gets a Bearer token.
        final AccessTokenResponse token = client(stub.url(), CLIENT_ID).requestAccessToken();
        assertEquals("Bearer", token.getTokenType());
        assertNotNull(token.getAccessToken());

        // other-client is signed with the same key, so x5t and signature verify, but iss differs
        // from the alias registered for that certificate and the service refuses with
        // INVALID_CLIENT.
        final AuthenticationClientException e = assertThrows(AuthenticationClientException.class,
                () -> client(stub.url(), "other-client").requestAccessToken());
        assertEquals("INVALID_CLIENT", e.getCode());
    }

    @Test
    public void authenticateUserWithTokenTypeAndAccessToken() {
        final AuthenticationClient client = client(stub.url(), CLIENT_ID);
        final AccessTokenResponse token = client.requestAccessToken();

        // Relies on stubs/users.csv listing alice for demo-app with secret alice-secret.
        final UserAuthentication authenticated = client.authenticateUser("session-1", alice("alice-secret"), token.getTokenType(), token.getAccessToken());
        assertTrue(authenticated.isAuthenticated());
        assertNotNull(authenticated.getSessionId());

        // A wrong secret still gets a 200 answer from the service, so the client returns
        // authenticated false instead of throwing.
        assertFalse(client.authenticateUser("session-1", alice("wrong"), token.getTokenType(), token.getAccessToken()).isAuthenticated());
    }

    @Test
    public void authenticateUserWithAnAuthorizationNotIssuedGivesTheServiceError() {
        // This overload takes the whole Authorization value; the service strips "Bearer " and
        // finds no issued token named not-issued, so the exception carries the service's own code
        // and message.
        final AuthenticationClientException e = assertThrows(AuthenticationClientException.class,
                () -> client(stub.url(), CLIENT_ID).authenticateUser("session-1", alice("alice-secret"), "Bearer not-issued"));
        assertEquals("INVALID_TOKEN", e.getCode());
        assertEquals("The Authorization header holds no Bearer token issued here", e.getMessage());
    }

    @Test
    public void errorBodyThatIsNoErrorResponseGivesGeneralErrorWithStatus() {
        // With the extra path segment the request matches no route, so the service answers 404
        // with a plain-text body that cannot be read as an ErrorResponse; the client falls back to
        // GENERAL_ERROR and keeps the status.
        final AuthenticationClientException e = assertThrows(AuthenticationClientException.class,
                () -> client(stub.url() + "unknown/", CLIENT_ID).requestAccessToken());
        assertEquals("GENERAL_ERROR", e.getCode());
        assertEquals(404, e.getStatus());
    }

    @Test
    public void builderRefusesNullRequiredArguments() {
        // The null checks fire in builder() itself, before build() is reached.
        assertThrows(NullPointerException.class, () -> DefaultAuthenticationClient.builder(null, CLIENT_ID, certificate, privateKey));
        assertThrows(NullPointerException.class, () -> DefaultAuthenticationClient.builder(stub.url(), null, certificate, privateKey));
        assertThrows(NullPointerException.class, () -> DefaultAuthenticationClient.builder(stub.url(), CLIENT_ID, null, privateKey));
        assertThrows(NullPointerException.class, () -> DefaultAuthenticationClient.builder(stub.url(), CLIENT_ID, certificate, null));
    }

    @Test
    public void proxyUrlSetsHostPortAndOnlyACompleteUserAndPassword() {
        // A username without a password: host and port are set, but no proxy user.
        DefaultAuthenticationClient.builder(stub.url(), CLIENT_ID, certificate, privateKey)
                .proxyUrl("http://proxy.test:3128").proxyUsername("user").build();
        // The assertions mix http. and https. keys, showing that both sets receive the same host,
        // port and credentials.
        assertEquals("proxy.test", System.getProperty("https.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        assertNull(System.getProperty("http.proxyUser"));

        DefaultAuthenticationClient.builder(stub.url(), CLIENT_ID, certificate, privateKey)
                .proxyUrl("http://other.test").proxyUsername("user").proxyPassword("password").build();
        assertEquals("other.test", System.getProperty("http.proxyHost"));
        // The URL has no port, so 8080 is used.
        assertEquals("8080", System.getProperty("https.proxyPort"));
        assertEquals("user", System.getProperty("https.proxyUser"));
        assertEquals("password", System.getProperty("http.proxyPassword"));
    }

    @Test
    public void malformedProxyUrlSetsNothingAndTheClientIsStillBuilt() {
        // An unparsable proxy URL sets no property and does not stop build().
        assertNotNull(DefaultAuthenticationClient.builder(stub.url(), CLIENT_ID, certificate, privateKey).proxyUrl("not a url").build());
        assertNull(System.getProperty("http.proxyHost"));
        assertNull(System.getProperty("https.proxyPort"));
    }
}
