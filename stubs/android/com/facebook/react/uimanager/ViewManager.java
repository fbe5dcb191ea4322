/*
 * Stand-in for React Native's ViewManager, named by ReactPackage; this project offers none.
 */
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
