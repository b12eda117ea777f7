/*
 * Sends authentication requests to a server through a JAX-RS web target built from the server URL.
 * The constructor also makes a token factory from the client certificate, key and id, creates a
 * response handler, and then applies any proxy settings. requestAccessToken signs a fresh JWT and
 * posts it as a form to auth/token. authenticateUser posts user credentials as JSON to
 * user/{sessionExternalId}/authenticate, with an Authorization value given whole or as token type
 * plus token. Every reply goes through the response handler, which returns the typed body only on
 * HTTP 200 and otherwise throws. Proxy settings are written to JVM-wide system properties, so they
 * affect all code in the process.
 */
package no.ixmevex.api.code.authentication.client;

import com.google.common.base.Preconditions;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import no.ixmevex.api.code.authentication.client.model.AccessTokenResponse;
import no.ixmevex.api.code.authentication.client.model.UserAuthentication;
import no.ixmevex.api.code.authentication.client.model.UserCredentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAuthenticationClient implements AuthenticationClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultAuthenticationClient.class);

    /**
     * Anonymous subclasses keep the generic type argument at runtime, so the response handler can
     * read the body as that exact type.
     */
    private static final GenericType<UserAuthentication> USER_AUTHENTICATION_TYPE = new GenericType<UserAuthentication>() {
    };

    private static final GenericType<AccessTokenResponse> ACCESS_TOKEN_RESPONSE_TYPE = new GenericType<AccessTokenResponse>() {
    };

    /**
     * Proxy port used when the proxy URL has no explicit port, whatever its scheme.
     */
    private static final int DEFAULT_HTTP_PROXY_PORT = 8080;

    /**
     * Grant type sent along with the signed JWT, which goes in the assertion parameter of the
     * token request.
     */
    private static final String JWT_BEARER_TOKEN_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    private final WebTarget webTarget;
    private final TokenFactory tokenFactory;
    private final ResponseHandler responseHandler;

    /**
     * Proxy configuration runs after the client is built and does not change the client itself; it
     * only sets system properties.
     */
    private DefaultAuthenticationClient(final Builder builder) {
        this.webTarget = JerseyClientFactory.createClient().target(builder.serverUrl);
        this.responseHandler = new DefaultResponseHandler();
        this.tokenFactory = new TokenFactory(builder.clientCertificate, builder.clientPrivateKey, builder.clientId);
        proxyConfiguration(builder);
    }

    public static Builder builder(String serverUrl, String clientId, X509Certificate clientCertificate, RSAPrivateKey clientPrivateKey) {
        return new Builder(serverUrl, clientId, clientCertificate, clientPrivateKey);
    }

    @Override
    public UserAuthentication authenticateUser(final String sessionExternalId, final UserCredentials credentials, final String authorization) {
        // Path segments are appended in order, giving user/{sessionExternalId}/authenticate under
        // the server URL. The Authorization value is sent as given, and only a 200 reply is read
        // as a UserAuthentication.
        final Response response = webTarget.path("user")
                .path(sessionExternalId)
                .path("authenticate")
                .request()
                .header(HttpHeaders.AUTHORIZATION, authorization)
                .post(Entity.json(credentials));

        return responseHandler.processResponse(response, USER_AUTHENTICATION_TYPE);
    }

    @Override
    public UserAuthentication authenticateUser(final String sessionExternalId,
                                               final UserCredentials userCredentials,
                                               final String tokenType,
                                               final String accessToken) {

        // Joins the parts with one space, e.g. token type Bearer and token abc give the header
        // value Bearer abc.
        return authenticateUser(sessionExternalId, userCredentials, tokenType + " " + accessToken);
    }

    @Override
    public AccessTokenResponse requestAccessToken() {
        // A new JWT is signed on each call, so each request carries its own issue and expiry
        // times.
        final String signedJwt = tokenFactory.createSignedToken();
        return requestAccessToken(JWT_BEARER_TOKEN_GRANT_TYPE, signedJwt);
    }

    private AccessTokenResponse requestAccessToken(final String grantType, final String signedJwt) {

        // Posted as application/x-www-form-urlencoded with grant_type and assertion fields. This
        // request carries no Authorization header, so the client is identified only by the signed
        // assertion.
        final Form form = new Form();
        form.param("grant_type", grantType);
        form.param("assertion", signedJwt);

        final Response response = webTarget.path("auth")
                .path("token")
                .request()
                .post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE));

        return responseHandler.processResponse(response, ACCESS_TOKEN_RESPONSE_TYPE);
    }

    private void proxyConfiguration(final Builder builder) {
        // A null or empty proxy URL leaves every proxy property untouched.
        if (builder.proxyUrl != null && !builder.proxyUrl.isEmpty()) {
            try {
                final URL url = new URL(builder.proxyUrl);
                final String host = url.getHost();
                // URL.getPort returns -1 when no port is written, so such a URL falls back to 8080
                // rather than to the scheme's default port.
                final int port = url.getPort() != -1 ? url.getPort() : DEFAULT_HTTP_PROXY_PORT;

                // The same host and port are set for both http and https, so plain and TLS
                // connections that honour these properties use one proxy.
                System.setProperty("http.proxyHost", host);
                System.setProperty("http.proxyPort", String.valueOf(port));

                System.setProperty("https.proxyHost", host);
                System.setProperty("https.proxyPort", String.valueOf(port));

                // Credentials are set only when both username and password are given; one without
                // the other is ignored.
                if (builder.proxyUsername != null && builder.proxyPassword != null) {
                    System.setProperty("http.proxyUser", builder.proxyUsername);
                    System.setProperty("http.proxyPassword", builder.proxyPassword);

                    System.setProperty("https.proxyUser", builder.proxyUsername);
                    System.setProperty("https.proxyPassword", builder.proxyPassword);
                }

                LOGGER.info("Use HTTP proxy {}", builder.proxyUrl);

            } catch (MalformedURLException e) {
                // A malformed URL is only logged. Construction still succeeds, and no proxy
                // property is set because the URL parse is the first step.
                LOGGER.error("Malformed proxyUrl {}", builder.proxyUrl, e);
            }
        }
    }


    /**
     * Collects the four required values, each checked at construction and rejected with a
     * NullPointerException if null, plus the optional proxy settings. Each build call creates a
     * new client.
     */
    public static final class Builder {
        private final String serverUrl;
        private final String clientId;
        private final X509Certificate clientCertificate;
        private final RSAPrivateKey clientPrivateKey;
        private String proxyUrl;
        private String proxyUsername;
        private String proxyPassword;

        public Builder(String serverUrl,
                       String clientId,
                       X509Certificate clientCertificate,
                       RSAPrivateKey clientPrivateKey) {
            this.serverUrl = Preconditions.checkNotNull(serverUrl, "ServerUrl is cannot be null");
            this.clientCertificate = Preconditions.checkNotNull(clientCertificate, "X509Certificate is cannot be null");
            this.clientPrivateKey = Preconditions.checkNotNull(clientPrivateKey, "RSAPrivateKey cannot be null");
            this.clientId = Preconditions.checkNotNull(clientId, "ClientId cannot be null");
        }

        public Builder proxyUrl(String val) {
            proxyUrl = val;
            return this;
        }

        public Builder proxyUsername(String val) {
            proxyUsername = val;
            return this;
        }

        public Builder proxyPassword(String val) {
            proxyPassword = val;
            return this;
        }

        public DefaultAuthenticationClient build() {
            return new DefaultAuthenticationClient(this);
        }
    }
}
