/*
 * Stand-in for the org.xwalk.core web runtime's cookie manager: one cookie store, apart from the
 * system web view's, that every XWalkView sends with its requests and fills from their answers.
 */
package org.xwalk.core;

import java.net.CookieManager;

public class XWalkCookieManager {
    static final CookieManager STORE = new CookieManager();

    public void removeAllCookie() {
        STORE.getCookieStore().removeAll();
    }

    public void flushCookieStore() {
    }
}
