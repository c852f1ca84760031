/*
 * Runs one download from the url system property into the file system property and prints every
 * callback. The test thread blocks on a one-count latch that completion, cancellation or error
 * releases. A retry report does not end the run: the callback starts the same download again from
 * the reported position, with the stored total and the remaining retries, so retries chain until
 * one of the final callbacks fires.
 */
package app.download;

import com.android.cardsdk.sdklib.SDK;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The example: an app that downloads -Durl to -Dfile under Robolectric, printing each callback.
// mvn -B test -Dtest=DownloadExample -Durl=http://127.0.0.1:8000/file -Dfile=/tmp/file
@RunWith(RobolectricTestRunner.class)
public class DownloadExample implements DownloadManager.DownloadCallback {
    /**
     * Only onComplete, onCancel and onError count this down; onRetry never does.
     */
    private final CountDownLatch end = new CountDownLatch(1);
    private final Downloader downloader = new Downloader(this);
    private final File file = new File(System.getProperty("file"));

    @Test
    public void download() throws InterruptedException {
        // Removing an earlier file keeps a leftover part from being taken as progress, since the
        // start below claims nothing is downloaded yet.
        this.file.delete();
        // A total and position of 0 make a fresh download; 3 is the retry budget.
        this.downloader.startDownload(System.getProperty("url"), this.file, 0, 0, 3);
        this.end.await();
    }

    public void onProgress(long downloadedSize, long totalSize) {
        System.out.println("progress " + downloadedSize + "/" + totalSize);
    }

    public void onComplete(long downloadedSize, long totalSize) {
        System.out.println("complete " + downloadedSize + "/" + totalSize);
        this.end.countDown();
    }

    public void onRetry(int retries, long downloadedSize, String url, int retriesLeft) {
        System.out.println("retry at " + downloadedSize + ", retries " + retries + " -> " + retriesLeft);
        // The total comes from DownloadStore rather than the callback, and retriesLeft becomes the
        // new budget.
        this.downloader.startDownload(url, this.file, DownloadStore.getTotalLength(SDK.getContext(), url), downloadedSize, retriesLeft);
    }

    public void onCancel() {
        System.out.println("cancel");
        this.end.countDown();
    }

    public void onError() {
        System.out.println("error");
        this.end.countDown();
    }
}
