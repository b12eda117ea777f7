/*
 * Turns a JAX-RS Response into either its typed body or an AuthenticationClientException. A status
 * is accepted only if it equals one of the given statuses, OK by default. Otherwise the body is
 * read as an ErrorResponse whose fields build the exception. A body that cannot be parsed raises
 * the exception directly, carrying the HTTP status.
 */
package no.ixmevex.api.code.authentication.client;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import no.ixmevex.api.code.authentication.client.exception.AuthenticationClientException;
import no.ixmevex.api.code.authentication.client.model.ErrorResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultResponseHandler implements ResponseHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultResponseHandler.class);

    public DefaultResponseHandler() {
    }

    @Override
    public <T> T processResponse(final Response response, final GenericType<T> responseType) {
        return processResponse(response, responseType, Response.Status.OK);
    }

    @Override
    public <T> T processResponse(
            final Response response,
            final GenericType<T> responseType,
            final Response.Status... acceptableStatuses) {

        // With no acceptable statuses passed, this check is always false and every reply becomes
        // an exception. For example, a 201 reply under the default overload is treated as an
        // error.
        if (isSuccessStatusCode(response, acceptableStatuses)) {
            return response.readEntity(responseType);
        }
        throw generateException(response);
    }

    private boolean isSuccessStatusCode(final Response response, final Response.Status... acceptableStatuses) {
        final int statusCode = response.getStatus();

        for (final Response.Status acceptableStatus : acceptableStatuses) {
            // Raw status codes are compared, so a match needs exact equality with one listed
            // status; ranges such as any 2xx are not accepted.
            if (acceptableStatus.getStatusCode() == statusCode) {
                return true;
            }
        }

        return false;
    }

    /**
     * The details, code and message of the parsed ErrorResponse are passed through unchanged. An
     * empty body is reported with the HTTP status and code "GENERAL_ERROR".
     */
    private AuthenticationClientException generateException(final Response response) {
        final ErrorResponse errorResponse = parseAsErrorResponse(response);
        if (errorResponse == null) {
            return new AuthenticationClientException("The Response body holds no ErrorResponse", null, response.getStatus(), "GENERAL_ERROR");
        }
        return new AuthenticationClientException(errorResponse.getDetails(), errorResponse.getCode(), errorResponse.getMessage());
    }

    private ErrorResponse parseAsErrorResponse(final Response response) {
        try {
            return response.readEntity(ErrorResponse.class);
        } catch (Exception e) {
            LOG.error("Not able to parse Response Entity to a ErrorResponse. Got invalid Response Entity in Response '{}'. GENERAL_ERROR", response, e);
            throw new AuthenticationClientException("Was not able to parse the Response body to an ErrorResponse object", e, response.getStatus(), "GENERAL_ERROR");
        }
    }
}
