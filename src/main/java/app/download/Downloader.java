/*
 * Downloads one file over HTTP on a background thread, resuming from a byte offset. startDownload
 * stores the offset and retry budget in shared fields, interrupts any earlier worker, and starts a
 * DownloadThread. The thread requests the bytes from that offset onward, writes them into the save
 * file at the same offset, and advances writedDataSize as it goes. It reports progress, cancel,
 * error, completion or a retry request through the listener cast to
 * DownloadManager.DownloadCallback. The worker checks state between steps, so setting STATE_CANCEL
 * from another thread stops it after the current buffer.
 */
package app.download;

import com.android.cardsdk.sdklib.SDK;
import com.android.cardsdk.sdklib.log.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
    public static final String TAG = "b";
    public DownloadListener listener = null;
    /**
     * Retries left. After a failure the worker passes this count, and the count minus one, to
     * onRetry.
     */
    public int retryCount = 0;
    public DownloadState state;
    public Thread thread = null;
    /**
     * Bytes already in the save file. This value sets both the Range start and the seek position,
     * and it grows by each buffer written.
     */
    public long writedDataSize = 0;

    /**
     * Always returns 0. The fields are set before the thread starts, so the new worker reads this
     * call's offset and retry count. A downloadLen of 0 or less means the total is unknown.
     */
    public int startDownload(String url, File saveFile, long downloadLen, long downloadedSize, int retries) {
        this.retryCount = retries;
        this.writedDataSize = downloadedSize;
        this.state = DownloadState.STATE_DOWNLOADING;
        if (this.thread != null) {
            this.thread.interrupt();
        }
        this.thread = new DownloadThread(downloadLen, url, saveFile);
        this.thread.start();
        return 0;
    }

    /**
     * The listener may be null, and every callback site checks for that first.
     */
    public Downloader(DownloadListener l) {
        this.listener = l;
        this.state = DownloadState.STATE_INIT;
    }

    public interface DownloadListener {
    }

    /**
     * Only STATE_DOWNLOADING and STATE_ERROR are assigned in this class; the worker only reads
     * STATE_CANCEL.
     */
    public enum DownloadState {
        STATE_INIT,
        STATE_DOWNLOADING,
        STATE_CANCEL,
        STATE_ERROR
    }

    public class DownloadThread extends Thread {
        public File mSaveFile;
        public long mTotalLen;
        public String mUrl;

        public DownloadThread(long totalLen, String urlstr, File saveFile) {
            this.mTotalLen = totalLen;
            this.mUrl = urlstr;
            this.mSaveFile = saveFile;
        }

        @Override
        public void run() {
            InputStream input = null;
            RandomAccessFile save = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(this.mUrl).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(25000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // The range is open-ended: an offset of 1024 sends "bytes=1024-", and an offset of
                // 0 asks for the whole file.
                conn.setRequestProperty("Range", "bytes=" + Downloader.this.writedDataSize + "-");
                // Checked before getResponseCode, which is the call that actually sends the
                // request, so an early cancel transfers nothing.
                if (Downloader.this.state == DownloadState.STATE_CANCEL) {
                    if (Downloader.this.listener != null) {
                        DownloadManager.DownloadCallback callback = (DownloadManager.DownloadCallback) Downloader.this.listener;
                        callback.onCancel();
                    }
                    conn.disconnect();
                    return;
                }
                int code = conn.getResponseCode();
                // 416 means the range start is past the file's end. The file is deleted and state
                // is left unchanged, so the catch retries if retries remain.
                if (code == 416) {
                    this.mSaveFile.delete();
                    throw new Exception();
                } else if (code < 200 || code > 207) {
                    Downloader.this.state = DownloadState.STATE_ERROR;
                    throw new Exception();
                }
                int contentLength = conn.getContentLength();
                // Only an unknown total is filled in, and it is persisted per URL through
                // DownloadStore.
                if (contentLength > 0 && this.mTotalLen <= 0) {
                    this.mTotalLen = contentLength;
                    DownloadStore.saveTotalLength(SDK.getContext(), this.mUrl, this.mTotalLen);
                }
                if (Downloader.this.listener != null) {
                    DownloadManager.DownloadCallback callback = (DownloadManager.DownloadCallback) Downloader.this.listener;
                    callback.onProgress(Downloader.this.writedDataSize, this.mTotalLen);
                }
                // The body must be exactly the missing tail: a total of 10000 with 4000 already
                // written needs a content length of 6000. A missing length (-1) or any mismatch
                // deletes the file and ends in a non-retried error.
                if (contentLength != this.mTotalLen - Downloader.this.writedDataSize) {
                    this.mSaveFile.delete();
                    Downloader.this.state = DownloadState.STATE_ERROR;
                    throw new Exception();
                }
                // Seeking to the offset makes the new bytes land after the saved ones; "rwd"
                // writes content updates to the device synchronously.
                save = new RandomAccessFile(this.mSaveFile, "rwd");
                save.seek(Downloader.this.writedDataSize);
                input = conn.getInputStream();
                byte[] buffer = new byte[4096];
                int count = 0;
                // progress is reported about once per hundredth of the expected buffers
                long step = this.mTotalLen / 4096 / 100;
                // For a 40,960,000-byte total, step is 40,960,000 / 4096 / 100 = 100. Totals under
                // 409,600 bytes give 0, which is raised to 1 so the modulo never divides by zero.
                if (step <= 0) {
                    step = 1;
                }
                while (true) {
                    int numRead = input.read(buffer);
                    if (numRead == -1) {
                        break;
                    }
                    save.write(buffer, 0, numRead);
                    Downloader.this.writedDataSize += numRead;
                    // Cancel is checked after the buffer is written and counted, so the file and
                    // writedDataSize stay in step for a later resume.
                    if (Downloader.this.state == DownloadState.STATE_CANCEL) {
                        if (Downloader.this.listener != null) {
                            DownloadManager.DownloadCallback callback = (DownloadManager.DownloadCallback) Downloader.this.listener;
                            callback.onCancel();
                        }
                        break;
                    }
                    // count starts at 0, so the first buffer always reports progress.
                    if (count++ % step == 0) {
                        if (Downloader.this.listener != null) {
                            DownloadManager.DownloadCallback callback = (DownloadManager.DownloadCallback) Downloader.this.listener;
                            callback.onProgress(Downloader.this.writedDataSize, this.mTotalLen);
                        }
                    }
                    // Any bytes past the expected total set STATE_ERROR and stop the loop, which
                    // also skips the completion check below.
                    if (Downloader.this.writedDataSize > this.mTotalLen) {
                        Downloader.this.state = DownloadState.STATE_ERROR;
                        if (Downloader.this.listener != null) {
                            DownloadManager.DownloadCallback callback = (DownloadManager.DownloadCallback) Downloader.this.listener;
                            callback.onError();
                        }
                        LogUtils.e(Downloader.TAG, "[ERROR] server push too much data!");
                        break;
                    }
                }
                // Reached at end of stream or after a break. A short stream reports onError with
                // no retry; an exact match reports onComplete with the total twice.
                if (Downloader.this.state != DownloadState.STATE_CANCEL && Downloader.this.state != DownloadState.STATE_ERROR) {
                    if (Downloader.this.writedDataSize != this.mTotalLen) {
                        if (Downloader.this.listener != null) {
                            DownloadManager.DownloadCallback callback = (DownloadManager.DownloadCallback) Downloader.this.listener;
                            callback.onError();
                        }
                    } else if (Downloader.this.listener != null) {
                        DownloadManager.DownloadCallback callback = (DownloadManager.DownloadCallback) Downloader.this.listener;
                        callback.onComplete(this.mTotalLen, this.mTotalLen);
                    }
                }
            } catch (Exception e) {
                // A failure already marked STATE_ERROR, or one with no retries left, goes straight
                // to onError.
                if (Downloader.this.state == DownloadState.STATE_ERROR || Downloader.this.retryCount <= 0) {
                    if (Downloader.this.listener != null) {
                        DownloadManager.DownloadCallback callback = (DownloadManager.DownloadCallback) Downloader.this.listener;
                        callback.onError();
                    }
                } else {
                    // the wait grows as the remaining retries drop, at most 8 seconds
                    // (8 seconds over the retries left: 2, 4, then 8 for 3 retries)
                    int waitSeconds = 8 / Downloader.this.retryCount;
                    // The division is integer division: 5 retries give 8 / 5 = 1 second, and 9 or
                    // more give 0, so there is no wait.
                    long sleepTime = (waitSeconds > 8 ? 8 : waitSeconds) * 1000;
                    boolean canceled = false;
                    try {
                        Thread.sleep(sleepTime);
                    } catch (Exception ie) {
                        e.printStackTrace();
                        if (Downloader.this.state == DownloadState.STATE_CANCEL) {
                            if (Downloader.this.listener != null) {
                                DownloadManager.DownloadCallback callback = (DownloadManager.DownloadCallback) Downloader.this.listener;
                                callback.onCancel();
                            }
                            canceled = true;
                        }
                    }
                    if (!canceled && Downloader.this.listener != null) {
                        DownloadManager.DownloadCallback callback = (DownloadManager.DownloadCallback) Downloader.this.listener;
                        // With 3 retries left, onRetry gets 3 and 2, and the field becomes 2. This
                        // thread does not restart the download itself.
                        callback.onRetry(Downloader.this.retryCount, Downloader.this.writedDataSize, this.mUrl, --Downloader.this.retryCount);
                    }
                }
            } finally {
                // Runs on every path, including cancel and the early return. If one close throws,
                // the closes after it are skipped.
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (save != null) {
                        save.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
