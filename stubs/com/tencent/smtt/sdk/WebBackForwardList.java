package com.tencent.smtt.sdk;

/**
 * Stand-in for the X5 web engine's (Tencent Browsing Service) back/forward list: a copy of the
 * system WebView's list under the X5 types.
 */
public class WebBackForwardList extends android.webkit.WebBackForwardList {
    private final android.webkit.WebBackForwardList list;

    WebBackForwardList(android.webkit.WebBackForwardList list) {
        this.list = list;
    }

    private static WebHistoryItem wrap(android.webkit.WebHistoryItem item) {
        return item == null ? null : new WebHistoryItem(item);
    }

    @Override
    public WebHistoryItem getCurrentItem() {
        return wrap(list.getCurrentItem());
    }

    @Override
    public int getCurrentIndex() {
        return list.getCurrentIndex();
    }

    @Override
    public WebHistoryItem getItemAtIndex(int index) {
        return wrap(list.getItemAtIndex(index));
    }

    @Override
    public int getSize() {
        return list.getSize();
    }

    @Override
    protected WebBackForwardList clone() {
        return new WebBackForwardList(list);
    }
}
