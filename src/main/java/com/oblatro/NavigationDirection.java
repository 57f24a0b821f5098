/*
 * Two-value marker for whether a navigation step goes back or forward.
 */
package com.oblatro;

public enum NavigationDirection {
	BACK, FORWARD
}
