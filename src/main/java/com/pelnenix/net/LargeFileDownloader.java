/*
 * Downloads a remote URL into a local file over HTTP and resumes from the file's current length.
 * It does this by sending a Range request and appending to the bytes already on disk. downloadFile
 * gets its connection from getConnection, reads 16 KB chunks until end of stream or until the stop
 * flag is set, and reports progress, errors and completion to a weakly held delegate. The
 * AtomicBoolean can be handed in, so another thread or several downloaders can share one stop
 * signal. The local path is returned on success; every failure or stop returns null.
 */
package com.pelnenix.net;

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

public class LargeFileDownloader {

    ///////////////////////////////////////////////////////////////////////////
    // Static Class Members
    ///////////////////////////////////////////////////////////////////////////
    private static final String TAG = LargeFileDownloader.class.getSimpleName();



    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////
    protected String _pathRemote = null;
    /**
     * Besides naming the target, this file's length at the start of downloadFile sets the resume
     * offset.
     */
    protected String _pathLocal = null;
    /**
     * Checked before each read. When passed into the constructor it is shared with the caller, and
     * it is never reset.
     */
    protected AtomicBoolean _stop;
    /**
     * Held weakly so the downloader does not keep the delegate alive. getDelegate returns null
     * once it has been collected, and each notifier checks for that.
     */
    protected WeakReference<ILongRunningProcessDelegate> _delegate = null;

    public void setDelegate(ILongRunningProcessDelegate delegate) {
        _delegate = new WeakReference<ILongRunningProcessDelegate>(delegate);
    }

    public ILongRunningProcessDelegate getDelegate() {
        return null == _delegate ? null : _delegate.get();
    }

    public String getPathLocal() {
        return _pathLocal;
    }



    ///////////////////////////////////////////////////////////////////////////
    // Life Cycle
    ///////////////////////////////////////////////////////////////////////////
    public LargeFileDownloader(String remotePath, String localPath) {
        // A fresh, unset flag, so only this instance's stop() can end the download.
        this(remotePath, localPath, new AtomicBoolean());
    }

    public LargeFileDownloader(String remotePath, String localPath, AtomicBoolean stop) {
        super();

        this.initRemotePath(remotePath);

        _pathLocal = localPath;
        _stop = stop;
    }



    ///////////////////////////////////////////////////////////////////////////
    // Operations
    ///////////////////////////////////////////////////////////////////////////
    private void initRemotePath(String remotePath) {
        if (StringUtility.startsWithIgnoreCase(remotePath, "www.")) {
            _pathRemote = "http://" + remotePath;
        } else {
            _pathRemote = remotePath;
        }
    }

    /**
     * Get the outputStream where we will store data
     * @param file the file that we want the outputStream for
     * @return the outputStream for the given file
     */
    protected FileOutputStream getOutputStream(File file) throws IOException {
        FileOutputStream outStream;

        // A null stream is treated by downloadFile as a failure, and it returns null.
        if (file == null) {
            return null;
        }

        //ensure the directory exists
        if (!FileManager.getInstance().ensureDirectoryExistsForFile(_pathLocal)) {
            CCLogger.warn(this.getClass(), "getOutputStream", "failed to generate directory for " + _pathLocal);
            return null;
        }

        // A new file is written from its start, while an existing one is opened in append mode so
        // resumed bytes follow those already saved.
        if (!file.exists()) {
            boolean result = file.createNewFile();
            if (!result) {
                // A failed createNewFile is only logged. The stream is still opened on the next
                // line, which throws if the file cannot be written.
                CCLogger.error("LargeFileDownloader: create file failed");
            }
            outStream = new FileOutputStream(file);
        } else {
            //append to the file
            outStream = new FileOutputStream(file, true);
        }

        return outStream;
    }

    //////// PublicApi //////////
    public String downloadFile() {

        // With no local path nothing is attempted and no delegate is notified.
        if (null == _pathLocal) {
            return null;
        }

        File localFile = new File(_pathLocal);
        // length() is 0 for a missing file, so a fresh download sends no Range header. With 1000
        // bytes on disk the request asks for "bytes=1000-".
        long offset = localFile.length();
        byte[] buffer = new byte[16 * 1024];

        BufferedOutputStream bufferedOutputStream = null;
        URLConnection connection = null;
        // A flush or close failure is kept until after the finally block so it can be reported
        // once the connection is closed.
        IOException flushError = null;

        try {
            connection = this.getConnection(_pathRemote, offset);
            // A 206 reply means the range was honoured; 200 with a non-zero offset means the whole
            // body is coming.
            if (offset > 0 && ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_OK) {
                // the server ignored the range and sends the whole file: start the file over
                offset = 0;
                // Opening without append truncates the file to zero bytes, so the append in
                // getOutputStream then starts from an empty file.
                new FileOutputStream(localFile).close();
            }
            // -1 when the length is unknown: no percent is reported then
            int fileLength = connection.getContentLength() < 0 ? -1 : (int) offset + connection.getContentLength();
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            OutputStream outputStream = null;

            try {
                // An IOException here is reported to the delegate, and the null stream then ends
                // the method below.
                outputStream = this.getOutputStream(localFile);
            } catch (IOException e) {
                final String msg = String.format("encountered error in writing file to disk. file = %s. remote url = %s, Error message = %s", localFile, _pathRemote, e.getMessage());
                CCLogger.error(TAG, "downloadFile", msg, e);

                this.updatedDelegateWithError(e);
            }

            if (outputStream == null) {
                // Returning inside try still runs the finally block, which disconnects the
                // connection.
                return null;
            }

            bufferedOutputStream = new BufferedOutputStream(outputStream, 16 * 1024);
            int bytesRead;

            // The flag is checked before each read, so a stop takes effect only after the current
            // chunk is written.
            while (!this.isStopped()) {
                bytesRead = inputStream.read(buffer);
                if (bytesRead == -1) {
                    break;
                }

                // Progress uses offset before this chunk is added, so it trails by one chunk. At
                // offset 2500 of 5000 it reports 50.
                this.updatedDelegateWithPercentComplete(offset, fileLength);

                try {
                    bufferedOutputStream.write(buffer, 0, bytesRead);
                } catch (Exception e) {
                    final String msg = String.format("encountered error in writing file to disk. file = %s. remote url = %s, Error message = %s", localFile, _pathRemote, e.getMessage());
                    CCLogger.error(TAG, "downloadFile", msg, e);

                    this.updatedDelegateWithError(e);
                    // The finally block still tries to flush and close, so bytes written before
                    // the failure can remain on disk for a later resume.
                    return null;
                }

                offset += bytesRead;
            }

            // A stop is reported as an error with a null exception. The partial file stays in
            // place, so the next call resumes from its length.
            if (this.isStopped()) {
                CCLogger.warn(TAG, "downloadFile", "stop was called on download");
                if (this.getDelegate() != null) this.getDelegate().processDidError("download stopped", null);
                return null;
            }
        } catch (IOException e) {
            final String msg = String.format("encountered error downloading file = %s. remote url = %s, Error message = %s", localFile, _pathRemote, e.getMessage());
            CCLogger.error(TAG, "downloadFile", msg, e);
            // Network and read errors reach the delegate wrapped in a DownloadException.
            DownloadException downloadException = new DownloadException(e.getLocalizedMessage(), e);
            this.updatedDelegateWithError(downloadException);
            return null;
        } finally {
            // Runs on every exit path, including the early returns, so buffered bytes reach the
            // file before it is closed.
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    flushError = e;
                }
            }
            if (connection != null) {
                ((HttpURLConnection) connection).disconnect();
            }
        }

        // Reached only when the try block completed normally; an earlier return skips this check.
        if (flushError != null) {
            CCLogger.error(TAG, "downloadFile", "encountered error in flushing file = " + localFile, flushError);
            this.updatedDelegateWithError(flushError);
            return null;
        }

        // notify only once the file has been flushed and closed
        this.updatedDelegateWithProcessComplete();

        // offset counts all bytes in the file, including those from earlier runs, so any non-empty
        // file counts as success.
        return (offset > 0 ? this._pathLocal : null);
    }

    protected URLConnection getConnection(String pathToFile, long offset) throws IOException {
        URL url;
        HttpURLConnection connection;

        url = new URL(pathToFile);
        connection = (HttpURLConnection) url.openConnection();
        // Both connecting and each individual read give up after 15 seconds.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);

        connection.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        connection.setRequestProperty("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);

        final String udid = WebServiceClientHelper.getInstance().getDeviceUdid();
        if (udid != null) {
            // The Udid header is sent only when the device id is known.
            connection.setRequestProperty("Udid", udid);
        }

        connection.setRequestMethod("GET");

        if (offset > 0) {
            // An open-ended range requests everything from offset to the end of the file.
            connection.setRequestProperty("Range","bytes=" + offset + "-");
        }

        // Connecting here lets downloadFile read the response code and content length straight
        // away.
        connection.connect();

        return connection;
    }

    /**
     * This will notify the delegate of the percentage complete. It uses the readBytes and the fullSize to determine
     * the percent complete.
     * @param readBytes number of bytes read
     * @param fullSize size of the file
     */
    protected void updatedDelegateWithPercentComplete(long readBytes, int fullSize) {
        // A negative fullSize means the length is unknown, so no percent is sent.
        if (null == _delegate || fullSize < 0) {
            return;
        }

        // Float division avoids truncating to zero; 1250 of 5000 gives 25.
        int percentComplete = ( int ) ( (( float ) readBytes / fullSize) * 100 );
        this.updatedDelegateWithPercentComplete( percentComplete );
    }

    /**
     * Notify the listener of the percentage complete.
     * @param percent percent complete
     */
    protected void updatedDelegateWithPercentComplete(int percent) {
        if (getDelegate() == null) {
            return;
        }

        this.getDelegate().processDidUpdateToPercentComplete( percent );
    }

    /**
     * Notify the listener that the process completed.
     */
    protected void updatedDelegateWithProcessComplete() {
        if (getDelegate() == null) {
            return;
        }

        this.getDelegate().processDidComplete(this);
    }

    /**
     * Notify the listener, of the error.
     * @param e to notify about.
     */
    protected void updatedDelegateWithError(Exception e) {
        if (getDelegate() == null) {
            return;
        }

        // A null exception gets a fixed fallback message.
        this.getDelegate().processDidError(e != null ? e.getLocalizedMessage() : "Exception downloading file", e);
    }

    public boolean isStopped() {
        return _stop.get();
    }

    public void stop() {
        // Every downloader sharing this flag stops, and since nothing resets it they stay stopped.
        _stop.set(true);
    }
}
