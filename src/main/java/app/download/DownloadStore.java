package app.download;

import android.content.Context;

// Keeps the total length of each URL's file, so a later resume can pass it back to Downloader.
public class DownloadStore {
    private static final String PREFS = "download_total_length";

    public static void saveTotalLength(Context context, String url, long totalLength) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(url, totalLength).apply();
    }

    public static long getTotalLength(Context context, String url) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(url, 0);
    }
}
