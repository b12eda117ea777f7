/*
 * Builds the signed JWT that identifies this client when it requests an access token. Each call to
 * createSignedToken makes a new token signed with RSA SHA-256 using the private key. The token has
 * the client id as issuer, a fixed audience, an issue time of now, an expiry one hour later, and
 * the certificate's SHA-1 thumbprint in the header as x5t. Checked signing, key and certificate
 * errors are rethrown as unchecked exceptions.
 */
package no.ixmevex.api.code.authentication.client;

import com.google.common.base.Preconditions;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import net.oauth.jsontoken.JsonToken;
import net.oauth.jsontoken.SystemClock;
import net.oauth.jsontoken.crypto.RsaSHA256Signer;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TokenFactory {

    private static final Logger LOG = LoggerFactory.getLogger(TokenFactory.class);

    private static final String AUDIENCE = "https://api.codeauth.example";

    private final X509Certificate certificate;
    private final RSAPrivateKey privateKey;
    private final String issuer;

    public TokenFactory(final X509Certificate certificate, final RSAPrivateKey privateKey, final String issuer) {
        this.certificate = Preconditions.checkNotNull(certificate, "X509Certificate is cannot be null");
        this.privateKey = Preconditions.checkNotNull(privateKey, "RSAPrivateKey cannot be null");
        this.issuer = Preconditions.checkNotNull(issuer, "Issuer cannot be null");
    }

    public String createSignedToken() {
        try {
            final JsonToken token = createJsonWebToken(certificate, privateKey, AUDIENCE, issuer);
            return token.serializeAndSign();

        } catch (SignatureException e) {
            throw new IllegalStateException("Failed to sign token", e);
        }
    }

    private JsonToken createJsonWebToken(final X509Certificate certificate, final RSAPrivateKey privateKey, final String audience, final String issuer) {
        try {
            final RsaSHA256Signer signer = new RsaSHA256Signer(issuer, null, privateKey);
            final SystemClock clock = new SystemClock();
            final JsonToken token = new JsonToken(signer, clock);
            token.getHeader().addProperty("x5t", getThumbPrintSha1(certificate));
            token.setIssuedAt(clock.now());
            // Expiry is one hour after a second, separate read of the clock, so the lifetime is
            // one hour to within the time between the two reads.
            token.setExpiration(clock.now().plus(Duration.standardHours(1)));
            token.setAudience(audience);

            return token;
        } catch (InvalidKeyException e) {
            // An InvalidKeyException from the signer becomes an IllegalArgumentException, while
            // createSignedToken maps a signing failure to an IllegalStateException.
            throw new IllegalArgumentException("Illegal Key", e);
        }
    }

    private String getThumbPrintSha1(final X509Certificate cert) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The thumbprint is taken over the certificate's DER encoding.
            final byte[] der = cert.getEncoded();
            md.update(der);
            final byte[] digest = md.digest();
            // Encodes as URL-safe Base64 without padding, so a 20-byte SHA-1 digest gives 27
            // characters, with - and _ in place of + and /.
            return Base64.encodeBase64URLSafeString(digest);
        } catch (NoSuchAlgorithmException e) {
            String msg = "SHA-1 algorithm not available.  Fatal (should be in the JDK).";
            LOG.error(msg, e);
            throw new IllegalStateException(msg);
        } catch (CertificateEncodingException e) {
            LOG.error("Certificate encoding error", e);
            throw new IllegalStateException(e.getMessage());
        }
    }
}
