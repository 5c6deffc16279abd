package cn.jiguang.verifysdk.api;

import org.json.JSONObject;

/**
 * Stand-in for the JVerification sign-in answer: the code, the token or the reason, the operator.
 */
public interface VerifyListener {
    void onResult(int code, String content, String operator, JSONObject operatorReturn);
}
