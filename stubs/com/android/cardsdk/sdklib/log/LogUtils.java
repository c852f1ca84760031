// Stand-in for the card SDK's logger, which no registry serves: only the member that the download part calls.
package com.android.cardsdk.sdklib.log;

import android.util.Log;

public class LogUtils {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
