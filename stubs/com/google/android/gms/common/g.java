package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play services' availability check: a(context) answers 0, "services available",
 * so that the login screen runs its ad code against the AdView stand-in.
 */
public final class g {

    private g() {
    }

    public static int a(Context context) {
        return 0;
    }
}
