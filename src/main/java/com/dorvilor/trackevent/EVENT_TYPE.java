/*
 * Names the user-interaction events that tracking reports. Each constant overrides toString to
 * give the label recorded for it, which is mostly the listener callback name.
 */
package com.dorvilor.trackevent;

/**
 * toString and name differ, so valueOf must be given the constant name such as ON_CLICK_EVENT,
 * never the label onClick; nothing here maps a label back to its constant.
 */
public enum EVENT_TYPE {
	ON_CLICK_EVENT {
		public String toString() {
			return "onClick";
		}
	},

	ON_LONG_CLICK_EVENT {
		public String toString() {
			return "onLongClick";
		}
	},

	ON_ITEM_CLICK_EVENT {
		public String toString() {
			return "onItemClick";
		}
	},

	ON_ITEM_LONG_CLICK_EVENT {
		public String toString() {
			return "onItemLongClick";
		}
	},

	ON_SCROLL_EVENT {
		public String toString() {
			return "onScroll";
		}
	},

	ON_SCROLL_STATE_CHANGED {
		public String toString() {
			return "onScrollStateChanged";
		}
	},

	/**
	 * Unlike the callback-name labels, this one has a space and capitals.
	 */
	ON_TARGET_REACHED_EVENT {
		public String toString() {
			return "Target Reached";
		}
	},

	ON_MENU_ITEM_SELECTED {
		public String toString() {
			// The label is onContextItemSelected, although the constant says menu item.
			return "onContextItemSelected";
		}
	},

	ON_TAB_RESELECTED {
		public String toString() {
			return "onTabReselected";
		}
	},

	ON_TAB_SELECTED {
		public String toString() {
			return "onTabSelected";
		}
	},

	ON_TAB_UN_SELECTED {
		public String toString() {
			return "onTabUnselected";
		}
	},

	ON_ITEM_SELECTED_EVENT {
		public String toString() {
			return "onItemSelected";
		}
	},

	ON_SEEKBAR_STOP_TRACKING_TOUCH {
		public String toString() {
			return "onStopTrackingTouch";
		}
	},

	ON_CHECKED_STATE_CHANGED {
		public String toString() {
			return "onCheckedChanged";
		}
	},

	ON_DRAWER_CLOSED {
		public String toString() {
			return "onDrawerClosed";
		}
	},

	ON_DRAWER_OPENED {
		public String toString() {
			return "onDrawerOpened";
		}
	},

	ON_RATING_BAR_CHANGED {
		public String toString() {
			return "onRatingChanged";
		}
	},
	
	ON_PANEL_OPENED {
		public String toString() {
			return "onPanelOpened";
		}
	},
	
	ON_PANEL_CLOSED {
		public String toString() {
			return "onPanelClosed";
		}
	},

}
