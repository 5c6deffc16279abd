package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

/**
 * Stand-in for the X5 web engine's (Tencent Browsing Service) history entry: a system WebView
 * history entry under the X5 type.
 */
public class WebHistoryItem extends android.webkit.WebHistoryItem {
    private final android.webkit.WebHistoryItem item;

    WebHistoryItem(android.webkit.WebHistoryItem item) {
        this.item = item;
    }

    @Override
    @Deprecated
    public int getId() {
        return item.getId();
    }

    @Override
    public String getUrl() {
        return item.getUrl();
    }

    @Override
    public String getOriginalUrl() {
        return item.getOriginalUrl();
    }

    @Override
    public String getTitle() {
        return item.getTitle();
    }

    @Override
    public Bitmap getFavicon() {
        return item.getFavicon();
    }

    @Override
    protected WebHistoryItem clone() {
        return new WebHistoryItem(item);
    }
}
