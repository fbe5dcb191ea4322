/*
 * Stand-in for the Baidu location SDK: how to locate. Member names are kept as the app calls
 * them. Only a(String), the coordinate type, means anything to the platform locator behind this
 * stand-in; the other choices tune Baidu's own service and are taken without effect.
 */
package com.baidu.location;

public class LocationClientOption {
    String coorType = "gcj02";

    public enum LocationMode {
        Hight_Accuracy
    }

    public void a(LocationMode mode) {
    }

    public void a(String coorType) {
        this.coorType = coorType;
    }

    public void a(int scanSpan) {
    }

    public void a(boolean value) {
    }

    public void b(boolean value) {
    }

    public void c(boolean value) {
    }

    public void c() {
    }

    public void d(boolean value) {
    }

    public void e(boolean value) {
    }

    public void f(boolean value) {
    }

    public void g(boolean value) {
    }

    public void h(boolean value) {
    }

    public void i(boolean value) {
    }

    public void a(int a, int b, int c) {
    }
}
