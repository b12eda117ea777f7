package no.ixmevex.api.code.authentication.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * Immutable access token answer of the authentication service (OAuth 2.0, RFC 6749 section 5.1);
 * every field is final and set once by Jackson.
 */
public class AccessTokenResponse {

    @JsonProperty("access_token")
    private final String accessToken;

    @JsonProperty("token_type")
    private final String tokenType;

    @JsonProperty("expires_in")
    private final long expiresIn;

    /**
     * Jackson binds each argument by its JSON property name, so the fields can stay final; an
     * absent property arrives as null or 0.
     */
    AccessTokenResponse(@JsonProperty("access_token") String accessToken,
                        @JsonProperty("token_type") String tokenType,
                        @JsonProperty("expires_in") long expiresIn) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
    }

    /**
     * Returns the access token
     *
     * @return the access token
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Returns the token type, e.g. "Bearer"
     *
     * @return the token type
     */
    public String getTokenType() {
        return tokenType;
    }

    /**
     * Returns the lifetime of the access token
     *
     * @return the lifetime in seconds
     */
    public long getExpiresIn() {
        return expiresIn;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("accessToken", accessToken)
                .add("tokenType", tokenType)
                .add("expiresIn", expiresIn)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AccessTokenResponse that = (AccessTokenResponse) o;
        return expiresIn == that.expiresIn && Objects.equals(accessToken, that.accessToken) && Objects.equals(tokenType, that.tokenType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accessToken, tokenType, expiresIn);
    }
}
