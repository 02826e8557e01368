/*
 * download first calls open, which already rejects non-2xx answers. It then checks the
 * Content-Type, reports the length and streams the body into destFile in 16 KiB reads. A complete
 * flag, set only after the last read, decides in the outer finally whether destFile is deleted.
 */
package com.mivorio.dev455392.app604548;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public final class UrlDownloader {

    /**
     * Told the size of the answer (0 when unknown), then the bytes received so far every getChunkSize() bytes;
     * onProgress returning true aborts the download.
     */
    public interface DownloadListener2 {
        int getChunkSize();

        boolean onProgress(long bytes);

        void setTotalBytes(long bytes);
    }

    private UrlDownloader() {
    }

    /**
     * Downloads fromUri into destFile. An error answer, a Content-Type listed in
     * unacceptableMimeTypes or a failed transfer throws IOException; an abort returns quietly. In
     * both cases no partial file is left behind.
     */
    public static void download(String fromUri, File destFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, DownloadListener2 listener) throws IOException {
        HttpURLConnection connection = open(new URL(fromUri), acceptHeader);
        boolean complete = false;
        try {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after the semicolon are dropped and the type is lower-cased, so
                // Text/HTML; charset=UTF-8 is looked up as text/html; the collection therefore
                // needs lower-case entries.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
                }
            }
            String length = connection.getHeaderField("Content-Length");
            // A missing Content-Length is reported as 0, meaning the size is unknown.
            listener.setTotalBytes(length != null ? Long.parseLong(length.trim()) : 0);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[16384];
                long bytes = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // A report is due once at least one chunk has arrived since the last report,
                    // e.g. with a 65536 chunk and 16384-byte reads, at 65536, 131072 and so on; a
                    // chunk size of 0 or less reports after every read.
                    if (bytes - reported >= listener.getChunkSize()) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) {
                            // An abort returns with complete still false, so the finally blocks
                            // close the streams, disconnect and delete the file.
                            return;
                        }
                    }
                }
                complete = true;
            } finally {
                // This inner finally runs before the outer one, so the file is already closed when
                // it may be deleted.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                destFile.delete();
            }
        }
    }

    /** Connects; throws IOException for an answer other than 2xx. */
    private static HttpURLConnection open(URL url, String acceptHeader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // getResponseCode sends the request, so a connection failure surfaces here; because open
        // runs before download's try, an existing destFile is left untouched in that case.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            String message = connection.getResponseMessage();
            // The caller never receives the connection on this path, so it is released here.
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + message + " for " + url);
        }
        return connection;
    }
}
