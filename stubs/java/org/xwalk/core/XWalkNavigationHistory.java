/* Stand-in for the web kernel's XWalkNavigationHistory (a renderer, not rebuilt): the URLs a view loaded,
 * with a current position; navigating loads the entry again through the view. */
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

public class XWalkNavigationHistory {
    public enum Direction { BACKWARD, FORWARD }

    private final XWalkView view;
    private final List<String> urls = new ArrayList<>();
    private int index = -1;

    XWalkNavigationHistory(XWalkView view) {
        this.view = view;
    }

    /** A new page: entries after the current one are dropped. */
    void push(String url) {
        urls.subList(index + 1, urls.size()).clear();
        urls.add(url);
        index++;
    }

    public boolean canGoBack() {
        return index > 0;
    }

    public boolean canGoForward() {
        return index < urls.size() - 1;
    }

    public void navigate(Direction direction, int steps) {
        int target = direction == Direction.FORWARD ? index + steps : index - steps;
        if (target < 0 || target >= urls.size()) return;
        index = target;
        view.load(urls.get(index));
    }
}
