package cn.jiguang.verifysdk.api;

import org.json.JSONObject;

/**
 * Stand-in for the JVerification pre-login answer.
 */
public interface PreLoginListener {
    void onResult(int code, String content, JSONObject result);
}
