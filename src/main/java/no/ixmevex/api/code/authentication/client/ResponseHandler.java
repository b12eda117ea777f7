/*
 * Contract for reading a typed body from a JAX-RS Response when its status is acceptable, and
 * failing otherwise.
 */
package no.ixmevex.api.code.authentication.client;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

interface ResponseHandler {

    <T> T processResponse(Response response, GenericType<T> responseType);

    <T> T processResponse(Response response, GenericType<T> responseType, Response.Status... acceptableStatuses);
}
