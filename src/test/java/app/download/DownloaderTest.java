/*
 * Drives Downloader against an in-process HTTP server on a loopback port, checking the callbacks
 * sent, the Range headers received, the bytes on disk and the total kept by DownloadStore. Each
 * test runs a Recorder, which starts a download and logs every callback as a string. On a retry
 * report it starts again from the reported position, with the stored total and the remaining
 * retries. The test thread then waits on the Recorder's latch for completion, cancellation or
 * error.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.cardsdk.sdklib.SDK;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The server thread appends the Range header of each request here while the test reads the
     * list, hence a copy-on-write list.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private byte[] content = new byte[100000];
    private HttpServer server;
    private File file;

    // Serves content from the offset of "Range: bytes=N-": 206, or 416 past its end. Path /full
    // ignores the Range, /error answers 500, /short sends half of what it declares.
    @Before
    public void setUp() throws Exception {
        // A fixed seed fills the same bytes on every run, so a file comparison catches any
        // misplaced range.
        new Random(7).nextBytes(this.content);
        this.file = new File(this.tmp.getRoot(), "file");
        // Port 0 lets the system pick a free port; url() reads it back from the bound address.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            this.ranges.add(range);
            String path = ex.getRequestURI().getPath();
            // For "bytes=40000-" the substring between the six-character prefix and the trailing
            // dash is "40000".
            int from = path.equals("/full") ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            // An offset past the end, such as 150000 against 100000 bytes, gives 416; offset 0
            // gives 200, not 206.
            int status = path.equals("/error") ? 500 : from > this.content.length ? 416 : from == 0 ? 200 : 206;
            byte[] body = status == 416 ? new byte[0] : Arrays.copyOfRange(this.content, from, this.content.length);
            // A length of -1 tells HttpServer there is no body, which is how the 416 reply stays
            // empty.
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                // /short declares the full length but writes half, so the client meets an early
                // end of stream.
                out.write(body, 0, path.equals("/short") ? body.length / 2 : body.length);
            }
        });
        this.server.start();
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    // Plays the app: records each callback, and on onRetry starts again from there.
    private class Recorder implements DownloadManager.DownloadCallback {
        /**
         * Callbacks may arrive on the downloader's thread while the test thread reads, so this is
         * copy-on-write too.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final CountDownLatch end = new CountDownLatch(1);
        final Downloader downloader = new Downloader(this);

        Recorder start(String path, long total, long done, int retries) {
            this.downloader.startDownload(url(path), DownloaderTest.this.file, total, done, retries);
            return this;
        }

        List<String> await() throws Exception {
            // A 20-second limit fails the test instead of leaving it hanging when no final
            // callback arrives.
            assertTrue(this.end.await(20, TimeUnit.SECONDS));
            return this.events;
        }

        public void onProgress(long downloadedSize, long totalSize) {
            this.events.add("progress " + downloadedSize + " " + totalSize);
        }

        public void onComplete(long downloadedSize, long totalSize) {
            this.events.add("complete " + downloadedSize + " " + totalSize);
            this.end.countDown();
        }

        public void onRetry(int retries, long downloadedSize, String url, int retriesLeft) {
            this.events.add("retry " + retries + " " + downloadedSize + " " + retriesLeft);
            long total = DownloadStore.getTotalLength(SDK.getContext(), url);
            this.downloader.startDownload(url, DownloaderTest.this.file, total, downloadedSize, retriesLeft);
        }

        public void onCancel() {
            this.events.add("cancel");
            this.end.countDown();
        }

        public void onError() {
            this.events.add("error");
            this.end.countDown();
        }
    }

    private List<String> run(String path, long total, long done, int retries) throws Exception {
        return new Recorder().start(path, total, done, retries).await();
    }

    private void writePart(int done) throws Exception {
        // Puts the first done bytes of the content on disk as a partial file, so a resume can
        // continue it.
        Files.write(this.file.toPath(), Arrays.copyOf(this.content, done));
    }

    @Test
    public void downloadsTheFileAndStoresItsTotal() throws Exception {
        List<String> events = run("/f", 0, 0, 0);
        assertEquals("complete 100000 100000", events.get(events.size() - 1));
        // A single request shows the fresh download never retried.
        assertEquals(List.of("bytes=0-"), this.ranges);
        assertArrayEquals(this.content, Files.readAllBytes(this.file.toPath()));
        assertEquals(100000, DownloadStore.getTotalLength(SDK.getContext(), url("/f")));
    }

    @Test
    public void resumesAfterThePartWithoutOverwritingTheStoredTotal() throws Exception {
        writePart(40000);
        DownloadStore.saveTotalLength(SDK.getContext(), url("/f"), 100000);
        // The run starts at 40000 with the stored total of 100000, so the server must see
        // "bytes=40000-" and the total must stay unchanged afterwards.
        List<String> events = run("/f", DownloadStore.getTotalLength(SDK.getContext(), url("/f")), 40000, 0);
        assertEquals("complete 100000 100000", events.get(events.size() - 1));
        assertEquals(List.of("bytes=40000-"), this.ranges);
        assertArrayEquals(this.content, Files.readAllBytes(this.file.toPath()));
        assertEquals(100000, DownloadStore.getTotalLength(SDK.getContext(), url("/f")));
    }

    private long[] progress(List<String> events) {
        // Keeps only progress events and takes the downloaded size, the first number after
        // "progress".
        return events.stream().filter(e -> e.startsWith("progress ")).mapToLong(e -> Long.parseLong(e.split(" ")[1])).toArray();
    }

    @Test
    public void reportsEveryBufferUnder409600BytesAndAboutEveryHundredthAbove() throws Exception {
        long[] done = progress(run("/f", 0, 0, 0));
        assertEquals(0, done[0]);
        assertEquals(100000, done[done.length - 1]);
        for (int i = 1; i < done.length; i++) {
            // On 100000 bytes consecutive reports are at most 4096 bytes apart, so every buffer
            // read is reported.
            assertTrue(done[i] - done[i - 1] <= 4096);
        }
        // The server reads this field per request, so the next run serves 2048000 bytes, all zero.
        // The 101 to 249 bounds allow about one report per hundredth of the length plus the first
        // one at 0.
        this.content = new byte[2048000];
        done = progress(run("/f", 0, 0, 0));
        assertTrue(done.length + " reports", done.length >= 101 && done.length < 250);
    }

    @Test
    public void cancelStopsTheReadLoopAndTheRetryWait() throws Exception {
        Recorder reader = new Recorder() {
            @Override
            public void onProgress(long downloadedSize, long totalSize) {
                super.onProgress(downloadedSize, totalSize);
                // Asking for cancellation from the first report must stop the read loop before any
                // second report, leaving the file short.
                this.downloader.state = Downloader.DownloadState.STATE_CANCEL;
            }
        };
        assertEquals(List.of("progress 0 100000", "cancel"), reader.start("/f", 0, 0, 0).await());
        assertTrue(this.file.length() < 100000);
        // With the server gone the connection is refused, so the next download goes into its wait
        // before retrying.
        this.server.stop(0);
        Recorder waiting = new Recorder().start("/f", 0, 0, 3);
        // Gives the download thread time to reach that wait before it is cancelled.
        Thread.sleep(300);
        waiting.downloader.state = Downloader.DownloadState.STATE_CANCEL;
        // Setting the state alone may leave the thread asleep; the interrupt breaks the wait, and
        // only "cancel" must follow, with no retry report.
        waiting.downloader.thread.interrupt();
        assertEquals(List.of("cancel"), waiting.await());
    }

    @Test
    public void retriesARefusedConnectionUntilNoRetriesAreLeft() throws Exception {
        this.server.stop(0);
        long start = System.nanoTime();
        // One retry with position 5 is reported, the restart with 0 left fails again, and that
        // failure ends in error.
        assertEquals(List.of("retry 1 5 0", "error"), run("/f", 0, 5, 1));
        // the wait before the last retry is the longest, 8 seconds
        assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(8));
    }

    @Test
    public void a416DeletesThePartAndRetries() throws Exception {
        writePart(10);
        // The request starts at 150000, past the 100000 served bytes, so each attempt gets 416.
        // The first is reported as a retry, the restart with no retries left ends in error, and
        // the 10-byte part is deleted.
        assertEquals(List.of("retry 1 150000 0", "error"), run("/f", 200000, 150000, 1));
        assertFalse(this.file.exists());
    }

    @Test
    public void failsWithoutRetryOnABadStatusAWrongLengthOrAnEarlyEnd() throws Exception {
        // A 500 ends the download at once although 3 retries remain.
        assertEquals(List.of("error"), run("/error", 0, 0, 3));
        writePart(40000);
        // /full answers 200 with all 100000 bytes to a resume that expects the remaining 60000.
        // After one report at 40000 this ends in error, and the part is removed.
        assertEquals(List.of("progress 40000 100000", "error"), run("/full", 100000, 40000, 3));
        assertFalse(this.file.exists());
        List<String> events = run("/short", 0, 0, 3);
        // Only the last two events are checked, because the number of earlier progress reports may
        // vary. Half of 100000 arrives before the stream ends.
        assertEquals(List.of("progress 50000 100000", "error"), events.subList(events.size() - 2, events.size()));
    }
}
