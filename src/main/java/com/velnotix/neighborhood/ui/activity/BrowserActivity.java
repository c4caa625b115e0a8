package com.velnotix.neighborhood.ui.activity;

/**
 * The in-app browser that screens start with a "url" extra (and an optional "title"). Pages that
 * talk to the app extend it and add their script bridge in setupJsBridge.
 */
public class BrowserActivity extends BrowserActivity_ {

    /**
     * Page code reported with shares made from the page.
     */
    public String getShareChannel() {
        return getPageId();
    }
}
