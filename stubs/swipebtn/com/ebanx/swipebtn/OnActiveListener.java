/*
 * Stand-in for the SwipeButton library (com.ebanx.swipebtn), written for this project: only the
 * members the app calls. Called when the handle of a SwipeButton is dragged to the end.
 */
package com.ebanx.swipebtn;

public interface OnActiveListener {
    void onActive();
}
