// Stand-in for the card SDK, which no registry serves: only the member that the download part calls.
package com.android.cardsdk.sdklib;

import android.app.ActivityThread;
import android.content.Context;

public class SDK {
    public static Context getContext() {
        return ActivityThread.currentApplication();
    }
}
