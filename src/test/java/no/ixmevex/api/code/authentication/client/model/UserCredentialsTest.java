/*
 * Checks that UserCredentials.toString leaves out the secret value itself.
 */
package no.ixmevex.api.code.authentication.client.model;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class UserCredentialsTest {

    @Test
    public void toStringNeverShowsTheSecret() {
        final UserCredentials credentials = UserCredentials.builder().userId("alice").appId("demo-app").secret("alice-secret").build();
        assertFalse(credentials.toString().contains("alice-secret"));
    }
}
