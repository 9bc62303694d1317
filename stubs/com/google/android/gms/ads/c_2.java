package com.google.android.gms.ads;

/**
 * Stand-in for the ads library's request builder: a() builds an empty request.
 */
public class c_2 {

    public Object a() {
        return new Object();
    }
}
