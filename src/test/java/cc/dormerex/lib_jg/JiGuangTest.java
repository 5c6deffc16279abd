/*
 * Checks the sign-in plugin's login and push-id calls as the page makes them. The sign-in
 * service's answer is switched through the static JVerificationInterface.setAnswer, which tearDown
 * clears so that each later test again starts refused.
 */
package cc.dormerex.lib_jg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.Host;

/**
 * One-tap sign-in and the push id (J38) as the page calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class JiGuangTest {
    @After
    public void tearDown() {
        JVerificationInterface.setAnswer(null, null);
    }

    @Test
    public void loginIsRefusedUnlessTheSignInServiceAnswers() throws Exception {
        Host host = Host.start();
        // Granting phone state up front makes login go straight to the sign-in service instead of
        // asking for the permission.
        shadowOf(host.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        JSONObject refused = host.call("JiGuang", "login", "{}");
        assertFalse(refused.getBoolean("success"));
        assertEquals("one-tap sign-in is not available", refused.getJSONObject("error").getString("message"));
        // The refusal is also shown as a toast after the reply, so app time must pass before the
        // toast can be read.
        host.run("wait 100");
        assertEquals("错误原因：one-tap sign-in is not available", ShadowToast.getTextOfLatestToast());

        JVerificationInterface.setAnswer(6000, "token-42");
        // Once an answer is set, login succeeds and passes the token back as value.
        JSONObject signedIn = host.call("JiGuang", "login", "{}").getJSONObject("data");
        assertEquals("success", signedIn.getString("action"));
        assertEquals("token-42", signedIn.getString("value"));
    }

    @Test
    public void aRefusedPhonePermissionIsAskedForAgainAtTheNextLogin() throws Exception {
        Host host = Host.start();
        host.call("JiGuang", "login", "{}");
        // The permission is not granted, so each login asks for it; denying answers JGERROR, and
        // the second login (#2) asks again instead of keeping the refusal.
        assertTrue(host.run("deny").contains("<- JiGuang.login #1 error {\"message\":\"JGERROR\"}"));
        host.call("JiGuang", "login", "{}");
        assertTrue(host.run("deny").contains("<- JiGuang.login #2 error {\"message\":\"JGERROR\"}"));
    }

    @Test
    public void jPushIdIsTheRegistrationId() throws Exception {
        Host host = Host.start();
        String id = host.call("JPush", "getRegistrationID", "{}").getJSONObject("data").getString("value");
        assertFalse(id.isEmpty());
        // getJPushId must return exactly the registration id that the push plugin reports.
        assertEquals(id, host.call("JiGuang", "getJPushId", "{}").getJSONObject("data").getString("value"));
    }

    @Test
    public void theAppStartsPushWithTheFirstScreenAfterThePrivacyConsent() throws Exception {
        // Built with new Host() rather than Host.start(), so the app goes through the privacy
        // screen; the registration id stays empty after consent and appears only once the first
        // screen opens.
        Host host = new Host();
        host.run("server");
        host.run("tap privacy_agree_button");
        assertEquals("", JPushInterface.getRegistrationID(host.app()));
        host.run("open");
        assertFalse(JPushInterface.getRegistrationID(host.app()).isEmpty());
    }
}
