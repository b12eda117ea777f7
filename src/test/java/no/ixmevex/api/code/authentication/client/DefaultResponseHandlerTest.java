package no.ixmevex.api.code.authentication.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import no.ixmevex.api.code.authentication.client.exception.AuthenticationClientException;

import org.junit.Test;

public class DefaultResponseHandlerTest {

    @Test
    public void onlyOkIsSuccessSoCreatedIsAnError() {
        final AuthenticationClientException e = assertThrows(AuthenticationClientException.class,
                () -> new DefaultResponseHandler().processResponse(Response.status(Response.Status.CREATED).build(), new GenericType<String>() {
                }));
        assertEquals(201, e.getStatus());
    }
}
