// Plain stand-in for the swipe library's adapter interface: where a row keeps its SwipeLayout.
package com.daimajia.swipe.interfaces;

public interface SwipeAdapterInterface {

    int getSwipeLayoutResourceId(int position);
}
