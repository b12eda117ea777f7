/*
 * Decodes a JWT made by TokenFactory and checks its x5t header and its iss, aud and expiry claims
 * against the certificate and client id it was given.
 */
package no.ixmevex.api.code.authentication.client;

import static org.junit.Assert.assertEquals;

import authservice.AuthenticationServiceStub;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;

import no.ixmevex.api.code.authentication.client.example.AuthenticationClientExample;

import org.junit.Test;

public class TokenFactoryTest {

    @Test
    public void signedAssertionNamesCertificateIssuerAudienceAndOneHourExpiry() throws Exception {
        final KeyStore.PrivateKeyEntry key = AuthenticationClientExample.loadKey("stubs/client.p12", AuthenticationServiceStub.KEYSTORE_PASSWORD, "demo-client");
        final X509Certificate certificate = (X509Certificate) key.getCertificate();
        // A compact JWT is header.claims.signature; only the first two parts are decoded and the
        // signature is not checked here. The key comes from alias demo-client while iss is
        // client-1, so the issuer comes from the constructor argument, not from the certificate.
        final String[] parts = new TokenFactory(certificate, (RSAPrivateKey) key.getPrivateKey(), "client-1").createSignedToken().split("\\.");
        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode header = mapper.readTree(Base64.getUrlDecoder().decode(parts[0]));
        final JsonNode claims = mapper.readTree(Base64.getUrlDecoder().decode(parts[1]));

        final String x5t = header.path("x5t").asText();
        // x5t is the unpadded base64url form of a 20-byte SHA-1 digest: 160 bits / 6 = 26.67,
        // rounded up to 27 characters.
        assertEquals(27, x5t.length());
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())), x5t);
        assertEquals("client-1", claims.path("iss").asText());
        assertEquals("https://api.codeauth.example", claims.path("aud").asText());
        // This resolves to assertEquals on doubles with delta 1, so exp minus iat may be anywhere
        // from 3599 to 3601 seconds.
        assertEquals(3600, claims.path("exp").asLong() - claims.path("iat").asLong(), 1);
    }
}
