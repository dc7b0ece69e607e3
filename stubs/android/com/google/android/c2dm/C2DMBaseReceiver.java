package com.google.android.c2dm;

import android.content.Context;

// Stand-in for push registration: no push service is reached and no device token is given.
public class C2DMBaseReceiver {
    /** Registers the device for pushes from senderId and returns its token: here none (null). */
    public static String registerC2DM(Context context, String senderId) {
        return null;
    }
}
