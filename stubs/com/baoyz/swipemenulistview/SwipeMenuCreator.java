package com.baoyz.swipemenulistview;

/**
 * Stand-in for SwipeMenuListView's SwipeMenuCreator (com.baoyz.swipemenulistview), which no
 * registry here serves: fills the menu of each new row.
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
