// Stand-in for the SwipeMenuListView library (not served by any registry): the items that a row
// reveals when swiped left, in the order added.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * Built here with no arguments, unlike the library's SwipeMenu, whose constructor takes a Context.
 */
public class SwipeMenu {
    private final List<SwipeMenuItem> menuItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
