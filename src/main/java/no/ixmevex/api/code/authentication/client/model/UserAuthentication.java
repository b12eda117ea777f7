/*
 * Immutable result of an authentication attempt: a success flag, a session identifier and a reply
 * message. Instances come either from Jackson, through the annotated package-private constructor,
 * or from code through builder(). Both paths fill the same three final fields, so an instance
 * never changes after creation. equals, hashCode and toString all use every field, and toString
 * prints the session identifier in plain text.
 */
package no.ixmevex.api.code.authentication.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

public class UserAuthentication {

    @JsonProperty("authenticated")
    private final boolean authenticated;

    @JsonProperty("sessionId")
    private final String sessionId;

    @JsonProperty("replyMessage")
    private final String replyMessage;

    UserAuthentication(@JsonProperty("authenticated") boolean authenticated,
                               @JsonProperty("sessionId") String sessionId,
                               @JsonProperty("replyMessage") String replyMessage) {
        this.authenticated = authenticated;
        this.sessionId = sessionId;
        this.replyMessage = replyMessage;
    }

    /**
     * Copies whatever the builder holds at call time, so any setter never called leaves false or
     * null.
     */
    private UserAuthentication(Builder builder) {
        this.authenticated = builder.authenticated;
        this.sessionId = builder.sessionId;
        this.replyMessage = builder.replyMessage;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns {@code true} if the user was authenticated successfully.
     *
     * @return true if the user was authenticated
     */
    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Returns the session identifier of the authenticated user.
     *
     * @return the session identifier
     */
    public String getSessionId() {
        return sessionId;
    }

    public String getReplyMessage() {
        return replyMessage;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("authenticated", authenticated)
                .add("sessionId", sessionId)
                .add("replyMessage", replyMessage)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserAuthentication that = (UserAuthentication) o;
        // The flag is compared with == and the strings with Objects.equals, so two instances whose
        // sessionId are both null still count as equal.
        return authenticated == that.authenticated && Objects.equals(sessionId, that.sessionId) && Objects.equals(replyMessage, that.replyMessage);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps equal instances in the
        // same hash bucket.
        return Objects.hash(authenticated, sessionId, replyMessage);
    }

    /**
     * Each setter returns this so calls can be chained, for example
     * builder().authenticated(true).sessionId("s").build(). Calling build() more than once gives
     * separate instances holding the builder's values at each call.
     */
    public static final class Builder {
        /**
         * Starts as false, so a builder that never sets it produces an unauthenticated result.
         */
        private boolean authenticated;
        private String sessionId;
        private String replyMessage;

        private Builder() {
        }

        public Builder authenticated(boolean val) {
            authenticated = val;
            return this;
        }

        public Builder sessionId(String val) {
            sessionId = val;
            return this;
        }

        public Builder replyMessage(String val) {
            replyMessage = val;
            return this;
        }

        public UserAuthentication build() {
            return new UserAuthentication(this);
        }
    }
}
