/*
 * STAND-IN for the authentication service, not the real service: a plain in-process replacement
 * on the JDK's HTTP server that lets the library's code run. It registers each certificate of
 * stubs/client.p12 under its alias as client id, knows the users of stubs/users.csv, and computes
 * every answer from the request.
 */
package authservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.ixmevex.api.code.authentication.client.model.UserAuthentication;
import no.ixmevex.api.code.authentication.client.model.UserCredentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves POST auth/token and POST user/{sessionExternalId}/authenticate on localhost; any other
 * request gets 404 with a plain-text body.
 */
public final class AuthenticationServiceStub {

    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationServiceStub.class);

    public static final String KEYSTORE_PASSWORD = "changeit";

    private static final String JWT_BEARER_TOKEN_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    private static final Pattern AUTHENTICATE_PATH = Pattern.compile("/user/([^/]+)/authenticate");

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, String> clientIdsByThumbprint = new HashMap<>();
    private final Map<String, PublicKey> publicKeysByThumbprint = new HashMap<>();
    private final Map<String, String> secretsByUserAndApp = new HashMap<>();
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    /**
     * Loads stubs/client.p12 and stubs/users.csv and starts serving; port 0 takes a free port.
     */
    public AuthenticationServiceStub(final int port) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs", "client.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        for (final String alias : Collections.list(keyStore.aliases())) {
            final Certificate certificate = keyStore.getCertificate(alias);
            final String thumbprint = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
            clientIdsByThumbprint.put(thumbprint, alias);
            publicKeysByThumbprint.put(thumbprint, certificate.getPublicKey());
        }
        final Path users = Paths.get("stubs", "users.csv");
        for (final String line : Files.readAllLines(users, StandardCharsets.UTF_8)) {
            final String[] fields = line.trim().split(",");
            if (fields.length == 3 && !line.startsWith("#")) {
                secretsByUserAndApp.put(fields[0] + "/" + fields[1], fields[2]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the stand-in alone; the only argument is the port.
     */
    public static void main(final String[] args) throws Exception {
        final AuthenticationServiceStub stub = new AuthenticationServiceStub(Integer.parseInt(args[0]));
        System.out.println("Stand-in authentication service listening at " + stub.url());
    }

    /**
     * Returns the server URL that a client is given
     *
     * @return the server URL, ending with a slash
     */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final Matcher authenticate = AUTHENTICATE_PATH.matcher(path);
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 404, "text/plain", "Not found: " + exchange.getRequestMethod() + " " + path);
            } else if ("/auth/token".equals(path)) {
                issueToken(exchange);
            } else if (authenticate.matches()) {
                authenticate(exchange, authenticate.group(1));
            } else {
                send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (Refusal refusal) {
            sendError(exchange, refusal.status, refusal.code, refusal.getMessage(), refusal.details);
        } catch (Exception e) {
            LOG.warn("Refused a malformed request", e);
            sendError(exchange, 400, "INVALID_REQUEST", "The request could not be read", e.toString());
        } finally {
            exchange.close();
        }
    }

    /**
     * Checks the grant type, then the assertion's x5t, RS256 signature and iss, and issues a new
     * random access token.
     */
    private void issueToken(final HttpExchange exchange) throws Exception {
        final Map<String, String> form = new HashMap<>();
        for (final String pair : new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            final String[] nameAndValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameAndValue[0], "UTF-8"), nameAndValue.length == 2 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
        }
        final String grantType = form.get("grant_type");
        if (!JWT_BEARER_TOKEN_GRANT_TYPE.equals(grantType)) {
            throw new Refusal(400, "UNSUPPORTED_GRANT_TYPE", "grant_type must be " + JWT_BEARER_TOKEN_GRANT_TYPE, "grant_type was " + grantType);
        }
        final String[] parts = String.valueOf(form.get("assertion")).split("\\.");
        if (parts.length != 3) {
            throw new Refusal(400, "INVALID_ASSERTION", "The assertion is no signed JWT", "Expected three dot-separated parts, got " + parts.length);
        }
        final JsonNode header = mapper.readTree(Base64.getUrlDecoder().decode(parts[0]));
        final JsonNode claims = mapper.readTree(Base64.getUrlDecoder().decode(parts[1]));
        final String thumbprint = header.path("x5t").asText();
        final PublicKey publicKey = publicKeysByThumbprint.get(thumbprint);
        if (publicKey == null) {
            throw new Refusal(401, "UNKNOWN_CERTIFICATE", "The x5t header names no known client certificate", "x5t was " + thumbprint);
        }
        final Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
            throw new Refusal(401, "INVALID_SIGNATURE", "The assertion's signature does not verify with the client certificate", "x5t was " + thumbprint);
        }
        final String issuer = claims.path("iss").asText();
        if (!issuer.equals(clientIdsByThumbprint.get(thumbprint))) {
            throw new Refusal(401, "INVALID_CLIENT", "The iss claim is not the client id registered with the certificate", "iss was " + issuer);
        }
        final String accessToken = UUID.randomUUID().toString();
        issuedTokens.add(accessToken);
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", accessToken);
        body.put("token_type", "Bearer");
        body.put("expires_in", 3600);
        send(exchange, 200, "application/json", mapper.writeValueAsString(body));
    }

    /**
     * Checks the Bearer token, then the user's credentials against the users file.
     */
    private void authenticate(final HttpExchange exchange, final String sessionExternalId) throws Exception {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !issuedTokens.contains(authorization.substring(7))) {
            throw new Refusal(401, "INVALID_TOKEN", "The Authorization header holds no Bearer token issued here", "Request an access token at auth/token first");
        }
        final UserCredentials credentials = mapper.readValue(exchange.getRequestBody(), UserCredentials.class);
        final String secret = secretsByUserAndApp.get(credentials.getUserId() + "/" + credentials.getAppId());
        final UserAuthentication.Builder answer = UserAuthentication.builder();
        if (secret == null) {
            answer.authenticated(false).replyMessage("Unknown user " + credentials.getUserId() + " for app " + credentials.getAppId());
        } else if (!secret.equals(credentials.getSecret())) {
            answer.authenticated(false).replyMessage("Wrong secret for user " + credentials.getUserId());
        } else {
            answer.authenticated(true).sessionId(UUID.randomUUID().toString())
                    .replyMessage("User " + credentials.getUserId() + " authenticated for session " + sessionExternalId);
        }
        send(exchange, 200, "application/json", mapper.writeValueAsString(answer.build()));
    }

    private void sendError(final HttpExchange exchange, final int status, final String code, final String message, final String details) throws IOException {
        final Map<String, String> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
        body.put("details", details);
        send(exchange, status, "application/json", mapper.writeValueAsString(body));
    }

    private void send(final HttpExchange exchange, final int status, final String contentType, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * A failed check, answered with a JSON ErrorResponse.
     */
    private static final class Refusal extends Exception {
        private final int status;
        private final String code;
        private final String details;

        Refusal(final int status, final String code, final String message, final String details) {
            super(message);
            this.status = status;
            this.code = code;
            this.details = details;
        }
    }
}
