/*
 * Tests the email module through SdkHarness: sending mail to a list of user ids, reading one
 * user's inbox, error replies, and the config switch that turns the module off. The switch is set
 * in ULConfig before the harness is built, so the SDK starts with it.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.norrovia.base.ULConfig;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ULModuleEmailTest {
    private static final String[] REPLIES = {"/c/sendEmailToUserResult", "/c/getUserEmailResult", "/c/getSupportInfoResult"};
    private SdkHarness sdk;

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void deliversEmailToItsUsersOnly() throws Exception {
        sdk = new SdkHarness(REPLIES);
        assertEquals(true, sdk.send("/c/getSupportInfo", "{}").getBoolean("isSupportULEmail", false));

        // The mail goes to p1 and p2 only. p2 then finds exactly that one mail, and p3 finds none.
        JsonObject sent = sdk.send("/c/sendEmailToUser",
                "{\"title\":\"Hi\",\"content\":\"Gift\",\"attachment\":[{\"id\":1}],\"userIds\":[\"p1\",\"p2\"],\"expiration\":7}");
        assertEquals(1, sent.getInt("code", -1));

        JsonArray mail = sdk.send("/c/getUserEmail", "{\"userId\":\"p2\"}").get("emailData").asArray();
        assertEquals(1, mail.size());
        assertEquals("Hi", mail.get(0).asObject().getString("title", ""));
        assertEquals(0, sdk.send("/c/getUserEmail", "{\"userId\":\"p3\"}").get("emailData").asArray().size());
    }

    @Test
    public void answersServerErrorsWithCodeZero() throws Exception {
        sdk = new SdkHarness(REPLIES);
        // The server refuses an empty userIds list. Its message is passed through to the caller
        // with code 0.
        JsonObject refused = sdk.send("/c/sendEmailToUser", "{\"title\":\"Hi\",\"userIds\":[]}");
        assertEquals(0, refused.getInt("code", -1));
        assertEquals("userIds is empty", refused.getString("msg", ""));

        // With the server stopped, the answer carries the SDK's own failure message, 请求失败, instead
        // of a server message.
        sdk.server.stop();
        assertEquals("请求失败", sdk.send("/c/getUserEmail", "{\"userId\":\"p1\"}").getString("msg", ""));
    }

    @Test
    public void answersUnsupportedWhenSwitchedOff() throws Exception {
        // Setting n_sdk_ul_email_switch to 0 clears the support flag and makes both commands
        // answer unsupported.
        ULConfig.getConfigJson().set("n_sdk_ul_email_switch", 0);
        sdk = new SdkHarness(REPLIES);
        assertFalse(sdk.send("/c/getSupportInfo", "{}").getBoolean("isSupportULEmail", true));
        assertEquals("unsupported", sdk.send("/c/getUserEmail", "{\"userId\":\"p1\"}").getString("msg", ""));
        assertEquals("unsupported", sdk.send("/c/sendEmailToUser", "{\"userIds\":[\"p1\"]}").getString("msg", ""));
    }
}
