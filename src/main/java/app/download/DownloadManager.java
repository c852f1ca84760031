/*
 * Declares the callbacks a download reports through: progress, completion, a retry with its
 * position and remaining retries, cancellation and error.
 */
package app.download;

public class DownloadManager {
    public interface DownloadCallback extends Downloader.DownloadListener {
        void onProgress(long downloadedSize, long totalSize);

        void onComplete(long downloadedSize, long totalSize);

        void onRetry(int retries, long downloadedSize, String url, int retriesLeft);

        void onCancel();

        void onError();
    }
}
