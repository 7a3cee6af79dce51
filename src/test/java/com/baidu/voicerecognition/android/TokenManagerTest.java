/*
 * Checks TokenManager's caching against a local TokenServer that counts requests. Without
 * credentials, getToken returns null and sends nothing. With credentials, the first call fetches a
 * token and the second reuses it. clearToken forces exactly one more fetch, which yields a
 * different token. Counts are compared with the value read at the start, because the manager comes
 * from getInstance and the server's count may not begin at zero.
 */
package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.baidu.voicerecognition.android.stub.TokenServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenManagerTest {

    @Test
    public void fetchesOnceReusesAndRefetchesAfterClear() throws Exception {
        TokenServer server = TokenServer.start();
        TokenManager manager = TokenManager.getInstance(RuntimeEnvironment.getApplication());

        manager.setCredentials(null, null);
        int before = server.requests();
        assertNull(manager.getToken());
        assertEquals(before, server.requests());

        manager.setCredentials("api-key", "secret-key");
        String token = manager.getToken();
        assertNotNull(token);
        assertEquals(token, manager.getToken());
        assertEquals(before + 1, server.requests());

        manager.clearToken();
        assertNotEquals(token, manager.getToken());
        assertEquals(before + 2, server.requests());
    }
}
