package cc.dormerex.lib_webview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebViewConfig {
    /**
     * Null unless setPathPatterns was called.
     */
    private String[] pathPatterns;
    private String host = "localhost";
    private String scheme = "https";
    private String origin = "http://localhost";
    private String customScheme = "custom";
    private boolean debuggable = false;
    private String assetDir;
    private String indexFile;
    private boolean cacheEnabled = true;
    /**
     * Receives the Builder's map reference itself; entries map names to JsonPayload values.
     */
    private Map payloads = null;
    private JSONObject defaultPayload = new JSONObject();

    public String[] getPathPatterns() {
        return pathPatterns;
    }

    public String getIndexFile() {
        return indexFile;
    }

    public String getHost() {
        return host;
    }

    public String getCustomScheme() {
        return customScheme;
    }

    public String getAssetDir() {
        return assetDir;
    }

    public JsonPayload getPayload(String name) {
        // Stored values are cast to JsonPayload. A missing name gives a fresh empty payload on
        // each call, and it is not put back into the map.
        JsonPayload payload = (JsonPayload) payloads.get(name);
        if (payload == null) {
            payload = new JsonPayload(new JSONObject());
        }
        return payload;
    }

    public String getScheme() {
        return scheme;
    }

    public String getOrigin() {
        return origin;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    /**
     * The field initializers run first, and then each of these fields is overwritten from the
     * Builder, so the Builder's values win.
     */
    private WebViewConfig(Builder builder) {
        host = Builder.getHost(builder);
        scheme = Builder.getScheme(builder);
        origin = Builder.getOrigin(builder);
        customScheme = Builder.getCustomScheme(builder);
        pathPatterns = Builder.getPathPatterns(builder);
        assetDir = Builder.getAssetDir(builder);
        indexFile = Builder.getIndexFile(builder);
        // The Boolean is unboxed here; build sets it before this constructor runs, so it is not
        // null.
        debuggable = Builder.isDebuggable(builder);
        cacheEnabled = Builder.isCacheEnabled(builder);
        payloads = Builder.getPayloads(builder);
    }

    public static class Builder {
        private String[] pathPatterns;
        private String host = "localhost";
        private String scheme = "https";
        private String origin = "http://localhost";
        private String customScheme = "custom";
        private String assetDir;
        private String indexFile;
        /**
         * Null means no choice was made, so build derives the value from the app; setDebuggable
         * replaces that.
         */
        private Boolean debuggable = null;
        private Context context;
        private boolean cacheEnabled = true;
        /**
         * Starts empty and is handed to the built config as is.
         */
        private Map payloads = new HashMap();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Package-level static readers that the WebViewConfig constructor uses to copy each
         * Builder field.
         */
        static String[] getPathPatterns(Builder builder) {
            return builder.pathPatterns;
        }

        static String getIndexFile(Builder builder) {
            return builder.indexFile;
        }

        static String getHost(Builder builder) {
            return builder.host;
        }

        static boolean isCacheEnabled(Builder builder) {
            return builder.cacheEnabled;
        }

        static String getCustomScheme(Builder builder) {
            return builder.customScheme;
        }

        static String getAssetDir(Builder builder) {
            return builder.assetDir;
        }

        static Map getPayloads(Builder builder) {
            return builder.payloads;
        }

        static String getScheme(Builder builder) {
            return builder.scheme;
        }

        static String getOrigin(Builder builder) {
            return builder.origin;
        }

        static Boolean isDebuggable(Builder builder) {
            return builder.debuggable;
        }

        public WebViewConfig build() {
            if (debuggable == null) {
                // The AND is non-zero only when the application's debuggable flag bit is set, so
                // an app without that bit gets false. The result is stored in the Builder, so
                // later build calls reuse it.
                debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            }
            return new WebViewConfig(this);
        }

        public Builder setPathPatterns(String[] pathPatterns) {
            this.pathPatterns = pathPatterns;
            return this;
        }

        public Builder setIndexFile(String indexFile) {
            this.indexFile = indexFile;
            return this;
        }

        public Builder setCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
            return this;
        }

        public Builder setCustomScheme(String customScheme) {
            this.customScheme = customScheme;
            return this;
        }

        public Builder setOrigin(String origin) {
            Uri uri = Uri.parse(origin);
            this.origin = origin;
            this.host = uri.getHost();
            this.scheme = uri.getScheme();
            return this;
        }

        public Builder setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

    }

}
