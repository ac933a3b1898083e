package com.pelnenix.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelnenix.exception.DownloadException;
import com.pelnenix.stubs.hub.HubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LargeFileDownloaderTest {

    /**
     * Each test gets its own empty directory for local files, removed when the test ends.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HubServer hub;

    /**
     * Keeps every callback so assertions can run after downloadFile returns; onPercent lets a test
     * act from inside a progress update, as the stop case does.
     */
    private static class Recorder implements ILongRunningProcessDelegate {
        final List<Integer> percents = new ArrayList<>();
        Object completed;
        String error;
        Exception cause;
        Runnable onPercent;

        @Override public void processDidUpdateToPercentComplete(int percent) {
            percents.add(percent);
            if (onPercent != null) onPercent.run();
        }
        @Override public void processDidComplete(Object process) { completed = process; }
        @Override public void processDidError(String message, Exception e) { error = message; cause = e; }
    }

    /**
     * Port 0 takes any free port, so URLs must be built from getBaseUrl.
     */
    @Before public void startHub() throws Exception { hub = HubServer.start(0); }
    @After public void stopHub() { hub.stop(); }

    /**
     * Requires more than two updates, none lower than the one before, and a last value of at most
     * 100; reaching exactly 100 is not required.
     */
    private static void assertRising(List<Integer> percents) {
        assertTrue(percents.size() > 2);
        for (int i = 1; i < percents.size(); i++) assertTrue(percents.get(i - 1) <= percents.get(i));
        assertTrue(percents.get(percents.size() - 1) <= 100);
    }

    @Test
    public void downloadsThenResumesAStoppedDownloadWithRange() throws Exception {
        byte[] data = new byte[300_000];
        // The fixed seed gives the same bytes on every run, so a content mismatch can be
        // reproduced.
        new Random(7).nextBytes(data);
        // The hub holds the data under maps/hall.bin and serves it below /files/, which is why the
        // URL adds that prefix.
        hub.putFile("maps/hall.bin", data);
        String url = hub.getBaseUrl() + "/files/maps/hall.bin";

        // No maps folder exists yet under the temporary root, so this download also needs the
        // parent directory to be made.
        File whole = new File(tmp.getRoot(), "maps/whole.bin");
        LargeFileDownloader downloader = new LargeFileDownloader(url, whole.getPath());
        Recorder recorder = new Recorder();
        downloader.setDelegate(recorder);
        assertEquals(whole.getPath(), downloader.downloadFile());
        assertArrayEquals(data, Files.readAllBytes(whole.toPath()));
        assertEquals(0, (int) recorder.percents.get(0));
        assertRising(recorder.percents);
        assertSame(downloader, recorder.completed);

        File part = new File(tmp.getRoot(), "maps/part.bin");
        LargeFileDownloader stopped = new LargeFileDownloader(url, part.getPath());
        Recorder stoppedRecorder = new Recorder();
        // Stopping on the first progress update ends the download after some bytes are written;
        // the checks below require 0 < partial < 300,000.
        stoppedRecorder.onPercent = stopped::stop;
        stopped.setDelegate(stoppedRecorder);
        // A stopped download returns null and reports "download stopped" as an error, never as a
        // completion.
        assertNull(stopped.downloadFile());
        assertEquals("download stopped", stoppedRecorder.error);
        assertNull(stoppedRecorder.completed);
        long partial = part.length();
        assertTrue(partial > 0 && partial < data.length);

        // A new downloader on the same path continues from the partial file; the hub's /files/
        // route answers its Range header with 206 and only the remaining bytes.
        LargeFileDownloader resumed = new LargeFileDownloader(url, part.getPath());
        Recorder resumedRecorder = new Recorder();
        resumed.setDelegate(resumedRecorder);
        assertEquals(part.getPath(), resumed.downloadFile());
        assertArrayEquals(data, Files.readAllBytes(part.toPath()));
        // The first percent counts bytes already on disk. For example, a 60,000-byte partial file
        // gives 60,000 × 100 / 300,000 = 20, checked with a tolerance of 1.
        assertEquals(partial * 100.0 / data.length, resumedRecorder.percents.get(0), 1.0);
        assertRising(resumedRecorder.percents);
    }

    @Test
    public void resumingFromAServerThatIgnoresTheRangeStartsTheFileOver() throws Exception {
        byte[] data = new byte[50_000];
        new Random(3).nextBytes(data);
        // This route sends the whole body with status 200 for every request, ignoring any Range
        // header, unlike the /files/ route.
        hub.route("GET", "/norange/", ex -> ex.send(200, data, "application/octet-stream"));
        File part = new File(tmp.getRoot(), "part.bin");
        // A 20,000-byte partial file makes the downloader ask for a range that this route then
        // ignores.
        Files.write(part.toPath(), Arrays.copyOf(data, 20_000));

        LargeFileDownloader downloader = new LargeFileDownloader(hub.getBaseUrl() + "/norange/hall.bin", part.getPath());
        Recorder recorder = new Recorder();
        downloader.setDelegate(recorder);
        assertEquals(part.getPath(), downloader.downloadFile());
        // The file must equal the data exactly. Appending the full 50,000-byte reply to the 20,000
        // bytes already there would give 70,000 bytes, so the partial file has to be dropped.
        assertArrayEquals(data, Files.readAllBytes(part.toPath()));
        // Starting over means progress starts again from 0, not from the partial size.
        assertEquals(0, (int) recorder.percents.get(0));
        assertRising(recorder.percents);
    }

    @Test
    public void aFailedWriteOrFinalFlushIsAnErrorNotACompletion() throws Exception {
        // the first write to disk fails: mid-download for the large file, in the final flush for the small one
        for (int size : new int[]{300_000, 1_000}) {
            hub.putFile("maps/" + size + ".bin", new byte[size]);
            File local = new File(tmp.getRoot(), size + ".bin");
            // Overrides the downloader's getOutputStream hook so that the first write(byte[], int,
            // int) on the stream throws, while later writes go through.
            LargeFileDownloader downloader = new LargeFileDownloader(hub.getBaseUrl() + "/files/maps/" + size + ".bin", local.getPath()) {
                @Override protected FileOutputStream getOutputStream(File file) throws IOException {
                    return new FileOutputStream(file) {
                        // Kept per stream, so only the first write on each stream fails.
                        boolean failed;
                        @Override public void write(byte[] b, int off, int len) throws IOException {
                            if (!failed) {
                                failed = true;
                                throw new IOException("No space left on device");
                            }
                            super.write(b, off, len);
                        }
                    };
                }
            };
            Recorder recorder = new Recorder();
            downloader.setDelegate(recorder);
            // In both sizes, downloadFile returns null, the IOException message reaches
            // processDidError, and no completion is reported.
            assertNull(downloader.downloadFile());
            assertEquals("No space left on device", recorder.error);
            assertNull(recorder.completed);
        }
    }

    @Test
    public void unreachableHubReportsAnErrorAndReturnsNull() throws Exception {
        String url = hub.getBaseUrl() + "/files/maps/hall.bin";
        // Stopping the hub before downloading leaves nothing listening at the URL's port, so the
        // connection fails.
        hub.stop();
        File local = new File(tmp.getRoot(), "hall.bin");
        LargeFileDownloader downloader = new LargeFileDownloader(url, local.getPath());
        Recorder recorder = new Recorder();
        downloader.setDelegate(recorder);

        assertNull(downloader.downloadFile());
        // The connection failure reaches the delegate as a DownloadException.
        assertTrue(recorder.cause instanceof DownloadException);
        assertNull(recorder.completed);
        // A failed connection leaves no local file behind.
        assertFalse(local.exists());
    }
}
