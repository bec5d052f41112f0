/*
 * Checks gift-code redemption through the SDK's JSON command path. Each test builds an SdkHarness
 * that waits for the /c/useCdkey reply, seeds the harness's backend with one code, then sends
 * commands and reads the answers. The shared harness field is stopped after every test, so each
 * test starts with a fresh server.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.eclipsesource.json.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import events.core.dispatch.EventDispatcher;

@RunWith(RobolectricTestRunner.class)
public class ULCdkTest {
    /**
     * Each test sets this itself, because the harness is built with the reply commands it should
     * wait for; tearDown relies on it being set.
     */
    private SdkHarness sdk;

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void redeemsACodeOnceAndRefusesUnknownOnes() throws Exception {
        sdk = new SdkHarness("/c/useCdkey");
        sdk.server.addCdk("GIFT", "gold*100");

        JsonObject first = sdk.send("/c/useCdkey", "{\"userId\":\"p1\",\"cdkStr\":\"GIFT\",\"gameVersion\":\"1\"}");
        assertEquals(1, first.getInt("code", -1));
        assertEquals("gold*100", first.getString("reward", ""));
        assertEquals("p1", first.getString("userId", ""));

        // The code is now used, so a second user gets code 2, while an unknown code gets 0; the
        // first redemption got 1.
        assertEquals(2, sdk.send("/c/useCdkey", "{\"userId\":\"p2\",\"cdkStr\":\"GIFT\"}").getInt("code", -1));
        assertEquals(0, sdk.send("/c/useCdkey", "{\"userId\":\"p2\",\"cdkStr\":\"NONE\"}").getInt("code", -1));
    }

    @Test
    public void sendsNoRequestWhenAnotherModuleRedeems() throws Exception {
        sdk = new SdkHarness("/c/useCdkey");
        sdk.server.addCdk("GIFT", "gold*100");
        // A listener for eventUseCdkey, even one that does nothing, makes the SDK leave redemption
        // to it. send then receives no reply and returns null.
        EventDispatcher.getInstance().addListener("eventUseCdkey", 0, event -> { });

        assertNull(sdk.send("/c/useCdkey", "{\"userId\":\"p1\",\"cdkStr\":\"GIFT\"}"));
    }
}
