/*
 * Checks how DefaultResponseHandler treats answers that are not a success. It uses a 201 response
 * built locally with no server, and a real 503 with an empty body served by a JDK HttpServer on a
 * free loopback port.
 */
package no.ixmevex.api.code.authentication.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import no.ixmevex.api.code.authentication.client.exception.AuthenticationClientException;

import org.junit.Test;

public class DefaultResponseHandlerTest {

    @Test
    public void onlyOkIsSuccessSoCreatedIsAnError() {
        // Only 200 counts as success: 201 still throws, and the status is kept on the exception.
        final AuthenticationClientException e = assertThrows(AuthenticationClientException.class,
                () -> new DefaultResponseHandler().processResponse(Response.status(Response.Status.CREATED).build(), new GenericType<String>() {
                }));
        assertEquals(201, e.getStatus());
    }

    @Test
    public void errorStatusWithAnEmptyBodyGivesGeneralErrorWithStatus() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 tells the JDK server to send no response body at all.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        try {
            // ClientBuilder.newClient() uses whatever JAX-RS implementation is on the classpath.
            final Response response = ClientBuilder.newClient().target("http://localhost:" + server.getAddress().getPort() + "/").request().get();
            final AuthenticationClientException e = assertThrows(AuthenticationClientException.class,
                    () -> new DefaultResponseHandler().processResponse(response, new GenericType<String>() {
                    }));
            // An empty body is no ErrorResponse, so the handler falls back to GENERAL_ERROR and
            // keeps the HTTP status.
            assertEquals("GENERAL_ERROR", e.getCode());
            assertEquals(503, e.getStatus());
        } finally {
            // A delay of 0 stops the server at once; finally runs this even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
