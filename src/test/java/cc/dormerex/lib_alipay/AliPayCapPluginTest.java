package cc.dormerex.lib_alipay;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;

/**
 * J21 Alipay: the payment stand-in answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class AliPayCapPluginTest {
    @Test
    public void payAuthAndH5PayAnswerUnpaid() throws Exception {
        Host host = Host.start();
        JSONObject pay = host.call("Alipay", "pay", "{\"orderInfo\":\"app_id=1&biz_content=x&sign=s\"}").getJSONObject("data");
        assertEquals("6001", pay.getString("resultStatus"));
        // The unpaid answer carries an empty result string.
        assertEquals("", pay.getString("result"));
        JSONObject auth = host.call("Alipay", "auth", "{\"authInfo\":\"apiname=auth&sign=s\"}").getJSONObject("data");
        assertEquals("6001", auth.getString("resultStatus"));
        // The order URL points at the host's own backend server.
        JSONObject h5 = host.call("Alipay", "h5Pay", "{\"orderUrl\":\"" + host.backend().url() + "/order\"}").getJSONObject("data");
        assertEquals("6001", h5.getString("resultCode"));
        assertEquals("x", host.call("Alipay", "echo", "{\"value\":\"x\"}").getJSONObject("data").getString("value"));
    }

    @Test
    public void missingOrderAuthOrUrlRejected() throws Exception {
        Host host = Host.start();
        assertEquals("请传入orderInfo", host.call("Alipay", "pay", "{}").getJSONObject("error").getString("message"));
        // An empty authInfo is rejected in the same way as a missing one.
        assertEquals("请传入authInfo", host.call("Alipay", "auth", "{\"authInfo\":\"\"}").getJSONObject("error").getString("message"));
        assertEquals("请传入orderUrl", host.call("Alipay", "h5Pay", "{}").getJSONObject("error").getString("message"));
    }
}
