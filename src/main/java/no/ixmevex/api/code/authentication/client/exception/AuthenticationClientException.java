package no.ixmevex.api.code.authentication.client.exception;

/**
 * Unchecked exception for an answer of the authentication service that is not a success. It keeps
 * the service's error code and details, and the HTTP status where one is known.
 */
public class AuthenticationClientException extends RuntimeException {

    private final String code;
    private final String details;
    private final int status;

    /**
     * Built from a parsed ErrorResponse; the HTTP status is not known here and stays 0.
     */
    public AuthenticationClientException(final String details, final String code, final String message) {
        super(message);
        this.details = details;
        this.code = code;
        this.status = 0;
    }

    /**
     * Built when the error body could not be read; the HTTP status and a code of the client's own
     * are kept instead.
     */
    public AuthenticationClientException(final String message, final Throwable cause, final int status, final String code) {
        super(message, cause);
        this.details = null;
        this.code = code;
        this.status = status;
    }

    /**
     * Returns the error code
     *
     * @return the error code of the service, or GENERAL_ERROR
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the error details
     *
     * @return the details of the service's error, or null
     */
    public String getDetails() {
        return details;
    }

    /**
     * Returns the HTTP status
     *
     * @return the HTTP status, or 0 when it is not known
     */
    public int getStatus() {
        return status;
    }
}
