package com.altevo.easycoder;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The "Android" object of an editor page: the page hands it the editor's text on every change.
 */
public class WebAppInterface {
    Context context;
    private volatile String code = "";

    WebAppInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void updateCode(String text) {
        code = text;
    }

    /** The editor's latest text. */
    public String getCode() {
        return code;
    }
}
