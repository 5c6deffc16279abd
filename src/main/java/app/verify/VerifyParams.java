/*
 * Holds the app name that LoginUiConfigFactory puts into the login title and the privacy text.
 */
package app.verify;

public class VerifyParams {
    public String appName;

    public VerifyParams(String appName) {
        this.appName = appName;
    }
}
