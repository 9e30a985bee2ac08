/*
 * Stand-in for the org.xwalk.core web runtime's history: the pages that XWalkView.load() opened,
 * in order.
 */
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

public class XWalkNavigationHistory {
    public enum Direction { BACKWARD }

    private final XWalkView view;
    private final List<String> urls = new ArrayList<>();
    private int current = -1;

    XWalkNavigationHistory(XWalkView view) {
        this.view = view;
    }

    void add(String url) {
        urls.subList(current + 1, urls.size()).clear();
        urls.add(url);
        current++;
    }

    public boolean canGoBack() {
        return current > 0;
    }

    /**
     * Ignores the direction and only steps back; the runtime's history also steps forward.
     */
    public void navigate(Direction direction, int steps) {
        current = Math.max(0, current - steps);
        view.fetch(urls.get(current));
    }

    /** Keeps only the current page. */
    public void clear() {
        if (current >= 0) {
            urls.subList(current + 1, urls.size()).clear();
            urls.subList(0, current).clear();
            current = 0;
        }
    }
}
