package no.ixmevex.api.code.authentication.client.example;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import no.ixmevex.api.code.authentication.client.DefaultAuthenticationClient;
import no.ixmevex.api.code.authentication.client.exception.AuthenticationClientException;
import no.ixmevex.api.code.authentication.client.model.AccessTokenResponse;
import no.ixmevex.api.code.authentication.client.model.UserCredentials;

/**
 * The library's one short example: requests an access token with a certificate and private key
 * from a PKCS12 keystore, then authenticates one user with that token.
 *
 * <p>Arguments: serverUrl keystore password alias clientId sessionExternalId userId appId secret
 * [proxyUrl]
 */
public final class AuthenticationClientExample {

    private AuthenticationClientExample() {
    }

    public static void main(final String[] args) throws Exception {
        final KeyStore.PrivateKeyEntry key = loadKey(args[1], args[2], args[3]);
        final DefaultAuthenticationClient client = DefaultAuthenticationClient
                .builder(args[0], args[4], (X509Certificate) key.getCertificate(), (RSAPrivateKey) key.getPrivateKey())
                .proxyUrl(args.length > 9 ? args[9] : null)
                .build();
        try {
            final AccessTokenResponse token = client.requestAccessToken();
            System.out.println(token);
            final UserCredentials credentials = UserCredentials.builder().userId(args[6]).appId(args[7]).secret(args[8]).build();
            System.out.println(client.authenticateUser(args[5], credentials, token.getTokenType(), token.getAccessToken()));
        } catch (AuthenticationClientException e) {
            System.out.println("code=" + e.getCode() + ", status=" + e.getStatus() + ", message=" + e.getMessage());
        }
    }

    /**
     * Loads the certificate and private key stored under the alias of a PKCS12 keystore.
     */
    public static KeyStore.PrivateKeyEntry loadKey(final String path, final String password, final String alias) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            keyStore.load(in, password.toCharArray());
        }
        return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
    }
}
