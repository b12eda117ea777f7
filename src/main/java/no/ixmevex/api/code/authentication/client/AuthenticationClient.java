/*
 * Declares the client contract for authenticating a user within a session and for obtaining an
 * access token. The four-argument overload takes the Authorization value split into token type and
 * token.
 */
package no.ixmevex.api.code.authentication.client;

import no.ixmevex.api.code.authentication.client.model.AccessTokenResponse;
import no.ixmevex.api.code.authentication.client.model.UserAuthentication;
import no.ixmevex.api.code.authentication.client.model.UserCredentials;

public interface AuthenticationClient {
    UserAuthentication authenticateUser(String sessionExternalId, UserCredentials userCredentials, String authorization);

    UserAuthentication authenticateUser(String sessionExternalId, UserCredentials userCredentials, String tokenType, String accessToken);

    AccessTokenResponse requestAccessToken();
}
