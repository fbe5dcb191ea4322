/*
 * Stand-in for the Baidu location SDK (a location service that isn't served): hears a location.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
