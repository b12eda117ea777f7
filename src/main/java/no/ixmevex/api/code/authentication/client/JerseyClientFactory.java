/*
 * Creates the JAX-RS client used for every server call, preferring a TLSv1.2 SSL context. If that
 * context cannot be made, it falls back to a client with default SSL settings. Both clients
 * register Jackson for JSON and a resolver supplying one ObjectMapper that ignores unknown JSON
 * properties.
 */
package no.ixmevex.api.code.authentication.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.client.ClientConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class JerseyClientFactory {

    private final static Logger LOGGER = LoggerFactory.getLogger(DefaultAuthenticationClient.class);

    private JerseyClientFactory() {
        // Throwing here blocks creation even through reflection, leaving only static use.
        throw new AssertionError();
    }

    static Client createClient() {
        try {
            final SSLContext context = SSLContext.getInstance("TLSv1.2");
            // Null key and trust managers make the context use the platform defaults.
            context.init(null, null, new SecureRandom());
            return ClientBuilder.newBuilder().withConfig(new ClientConfig())
                    .sslContext(context)
                    .build()
                    .register(JacksonJsonProvider.class)
                    .register(JerseyObjectMapperProvider.class);
        } catch (Exception e) {
            LOGGER.error("Failed to build client with 'TLSv1.2' SSL context", e);
            return ClientBuilder.newClient(new ClientConfig())
                    .register(JacksonJsonProvider.class)
                    .register(JerseyObjectMapperProvider.class);
        }
    }

    private static class JerseyObjectMapperProvider implements ContextResolver<ObjectMapper> {

        private final ObjectMapper mapper = newMapper();

        public JerseyObjectMapperProvider() {
        }

        @Override
        public ObjectMapper getContext(Class<?> type) {
            return mapper;
        }

        private ObjectMapper newMapper() {
            final ObjectMapper mapper = new ObjectMapper();
            // Extra fields in server replies are skipped instead of failing deserialization, so
            // added server-side fields do not break this client.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " [mapper=" + mapper + "]";
        }
    }
}
