/*
 * Checks client lifecycle behavior: what a released client answers, login, logout and token
 * renewal, and parameter and error-reason helpers. Each case creates its own client with a
 * distinct id and releases it at the end.
 */
package io.agora.rtm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import io.agora.rtm2.RtmConstants.RtmErrorCode;
import io.agora.rtm2.TestSupport.Events;
import io.agora.rtm2.TestSupport.Result;
import org.junit.Test;

public class ClientTest {

    @Test
    public void createAndRelease() {
        RtmClient client = RtmClient.create(TestSupport.config("j1", new Events()));
        // Release returns its code directly rather than through a callback.
        assertEquals(RtmErrorCode.OK, client.release());

        Result<Void> login = new Result<>();
        client.login("token", login);
        ErrorInfo error = login.failure(RtmErrorCode.INSTANCE_ALREADY_RELEASED);
        // Pins the exact ErrorInfo text, where the reason after the final colon is empty.
        assertEquals("RTM ERROR: login failed, error code: INSTANCE_ALREADY_RELEASED, reason: ", error.toString());
        Result<Void> subscribe = new Result<>();
        client.subscribe("c", null, subscribe);
        assertEquals("subscribe", subscribe.failure(RtmErrorCode.INSTANCE_ALREADY_RELEASED).getOperation());
        // After release, synchronous calls return the code, and getters for storage or stream
        // channels return null.
        assertEquals(RtmErrorCode.INSTANCE_ALREADY_RELEASED, client.setParameters("{}"));
        assertNull(client.getStorage());
        assertNull(client.createStreamChannel("s"));
    }

    @Test(expected = NullPointerException.class)
    public void configWithoutListenerThrows() {
        // A config without an event listener makes create throw rather than return a client.
        RtmClient.create(TestSupport.config("j1", null));
    }

    @Test
    public void loginLogoutAndRenewToken() {
        Events events = new Events();
        RtmClient client = RtmClient.create(TestSupport.config("j2", events));
        Result<Void> early = new Result<>();
        // Renewing before login fails with NOT_LOGIN instead of being queued.
        client.renewToken("token", early);
        early.failure(RtmErrorCode.NOT_LOGIN);

        Result<Void> login = new Result<>();
        client.login("token", login);
        login.get();
        assertEquals(" CONNECTED LOGIN_SUCCESS", events.next(String.class));
        Result<Void> renew = new Result<>();
        client.renewToken("token2", renew);
        renew.get();

        Result<Void> logout = new Result<>();
        client.logout(logout);
        logout.get();
        assertEquals(" DISCONNECTED LOGOUT", events.next(String.class));
        client.release();
    }

    @Test
    public void parametersVersionAndErrorReason() {
        RtmClient client = RtmClient.create(TestSupport.config("j5", new Events()));
        assertEquals(RtmErrorCode.OK, client.setParameters("{\"log_level\": 1}"));
        // Only JSON text is accepted; a key=value string is rejected as INVALID_ARGUMENT.
        assertEquals(RtmErrorCode.INVALID_ARGUMENT, client.setParameters("log_level=1"));
        assertFalse(client.getVersion().isEmpty());
        assertEquals("NOT_LOGIN", client.getErrorReason(RtmErrorCode.NOT_LOGIN));
        client.release();
    }
}
