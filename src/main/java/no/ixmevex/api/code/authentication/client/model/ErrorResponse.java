package no.ixmevex.api.code.authentication.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * Immutable error body of the authentication service; every field is final and set once by
 * Jackson.
 */
public class ErrorResponse {

    @JsonProperty("code")
    private final String code;

    @JsonProperty("message")
    private final String message;

    @JsonProperty("details")
    private final String details;

    /**
     * Jackson binds each argument by its JSON property name, so the fields can stay final; an
     * absent property arrives as null.
     */
    ErrorResponse(@JsonProperty("code") String code,
                  @JsonProperty("message") String message,
                  @JsonProperty("details") String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    /**
     * Returns the error code
     *
     * @return the error code
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the error message
     *
     * @return the error message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns the error details
     *
     * @return the error details
     */
    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("code", code)
                .add("message", message)
                .add("details", details)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ErrorResponse that = (ErrorResponse) o;
        return Objects.equals(code, that.code) && Objects.equals(message, that.message) && Objects.equals(details, that.details);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, message, details);
    }
}
