/*
 * Stand-in for the Baidu location SDK (a location service that isn't served): hears a location.
 * Member names are kept as the app calls them; a() is "a location was received".
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void a(BDLocation location);
}
