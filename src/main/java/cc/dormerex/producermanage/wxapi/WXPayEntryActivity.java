package cc.dormerex.producermanage.wxapi;

/**
 * Where WeChat delivers the answer to a payment, handled as WXEntryActivity handles the others.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
