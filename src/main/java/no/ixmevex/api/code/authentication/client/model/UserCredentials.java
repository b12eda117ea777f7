/*
 * Immutable holder for login data: user id, application id, secret and session id. As with the
 * authentication result, Jackson fills it through the annotated constructor, and code fills it
 * through the Builder. Both routes end in the same four final fields. toString prints a fixed mask
 * in place of the secret, while equals and hashCode still compare and hash the real secret. Two
 * credentials that differ only in their secret are therefore unequal, even though their printed
 * forms match.
 */
package no.ixmevex.api.code.authentication.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * A class for holding log in credentials
 */
public class UserCredentials {

    @JsonProperty("userId")
    private final String userId;

    @JsonProperty("appId")
    private final String appId;

    @JsonProperty("secret")
    private final String secret;

    @JsonProperty("sessionId")
    private final String sessionId;

    /**
     * Package-private, so code outside this package has to use builder(). The JSON property names
     * given here must match the field annotations above.
     */
    UserCredentials(@JsonProperty("userId") String userId,
                    @JsonProperty("appId") String appId,
                    @JsonProperty("secret") String secret,
                    @JsonProperty("sessionId") String sessionId) {
        this.userId = userId;
        this.appId = appId;
        this.secret = secret;
        this.sessionId = sessionId;
    }

    /**
     * Any field left unset on the builder ends up null. No field is checked for presence here.
     */
    private UserCredentials(Builder builder) {
        this.userId = builder.userId;
        this.appId = builder.appId;
        this.secret = builder.secret;
        this.sessionId = builder.sessionId;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the user identifier
     *
     * @return the user identifier
     */
    public String getUserId() {
        return this.userId;
    }

    /**
     * Returns the application identifier
     *
     * @return the application identifier
     */
    public String getAppId() {
        return this.appId;
    }

    /**
     * Returns the secret
     *
     * @return the secret code
     */
    public String getSecret() {
        return this.secret;
    }

    /**
     * Returns the session identifier
     *
     * @return the session identifier
     */
    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserCredentials that = (UserCredentials) o;
        // All four fields must match, and Objects.equals treats two nulls as equal. For example,
        // two instances built with only userId "a" are equal.
        return Objects.equals(userId, that.userId) && Objects.equals(appId, that.appId) && Objects.equals(secret, that.secret) && Objects.equals(sessionId, that.sessionId);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so equal credentials share a hash code.
        return Objects.hash(userId, appId, secret, sessionId);
    }

    @Override
    public String toString() {
        // The secret is always printed as the same eight asterisks. The output shows neither its
        // content nor its length, and does not reveal whether it is null. The other three fields
        // are printed as stored.
        return MoreObjects.toStringHelper(this)
                .add("userId", userId)
                .add("appId", appId)
                .add("secret", "********")
                .add("sessionId", sessionId)
                .toString();
    }

    /**
     * {@code UserCredentials} This class implements a builder pattern
     */
    public static final class Builder {
        /**
         * Every field starts null and stays null unless its setter is called before build().
         */
        private String userId;
        private String appId;
        private String secret;
        private String sessionId;

        private Builder() {
        }

        public Builder userId(String val) {
            userId = val;
            return this;
        }

        public Builder appId(String val) {
            appId = val;
            return this;
        }

        public Builder secret(String val) {
            secret = val;
            return this;
        }

        public Builder sessionId(String val) {
            sessionId = val;
            return this;
        }

        /**
         * Each call builds a new instance from the current builder state, so the builder can be
         * reused. Changing a value before building again does not affect credentials already
         * built.
         */
        public UserCredentials build() {
            return new UserCredentials(this);
        }
    }
}
