/*
 * Keeps one process-wide ordered list of open tab fragments, with a cap on how many may be open at
 * once. Adding past the cap evicts and releases the oldest tab at index 0. Tabs are found by index
 * or by their start URL. Every removal, including eviction, destroy and removeAllViews, ends in
 * removeView(TabFragment), which drops the fragment from the list and calls release() on it.
 */
package com.dravevo.core.manager;

import android.os.Build;

import com.dravevo.core.ui.TabFragment;

import java.util.ArrayList;
import java.util.List;

public final class TabManager {

    private List<TabFragment> mTabList = new ArrayList<>();

    private static final class InstanceHolder {
        private static final TabManager INSTANCE = new TabManager();
    }

    private TabManager() {
    }

    public static TabManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The cap is 5 by default, 2 on one device brand and 1 on one device model. The brand is
     * compared ignoring case, the model exactly.
     */
    private int getMax() {
        int count = 5;
        if (Build.BRAND.equalsIgnoreCase("xiaomi")) {
            count = 2;
        } else if ("GT-I9500".equals(Build.MODEL)) {
            count = 1;
        }
        return count;
    }

    public void addView(TabFragment fragment) {
        // The check runs before the add. With a cap of 5 and 5 tabs open, index 0 is released and
        // the new tab becomes index 4.
        if (mTabList.size() >= getMax()) {
            removeView(0);
        }
        mTabList.add(fragment);
    }

    public void destroy() {
        removeAllViews();
    }

    public TabFragment getFragment(int index) {
        if (mTabList.size() == 0 || index >= getSize() || index < 0) return null;
        return mTabList.get(index);
    }

    public int getSize() {
        return mTabList.size();
    }

    /**
     * Returns the first fragment whose start URL matches, or null when none does. getTabPosition
     * scans the same way but yields the index, or -1.
     */
    public TabFragment getTabFragment(String url) {
        TabFragment fragment = null;
        for (TabFragment tabFragment : mTabList) {
            if (url.equals(tabFragment.getStartURL())) {
                fragment = tabFragment;
                break;
            }
        }
        return fragment;
    }

    public int getTabPosition(String url) {
        for (int i = 0; i < mTabList.size(); i++) {
            String startUrl = mTabList.get(i).getStartURL();
            if (startUrl.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public void removeAllViews() {
        while (mTabList.size() > 0) removeView(0);
    }

    /**
     * Returns the index the caller should show next, computed from the count left after removal.
     * Removing index 3 of 4 tabs leaves size 3, which equals the index, so 2 is returned. Removing
     * a middle tab returns the same index, which now holds the following tab.
     */
    public int removeView(int index) {
        removeView(getFragment(index));
        int newIndex;
        int size = getSize();
        if (size == 0) {
            newIndex = -1;
        } else if (size == 1) {
            newIndex = 0;
        } else {
            if (index == 0) {
                newIndex = 0;
            } else if (index == size) {
                newIndex = size - 1;
            } else {
                newIndex = index;
            }
        }
        return newIndex;
    }

    public void removeView(TabFragment fragment) {
        mTabList.remove(fragment);
        fragment.release();
    }
}
