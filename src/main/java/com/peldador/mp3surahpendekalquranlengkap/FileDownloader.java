/*
 * Skips work when the target exists, otherwise opens the connection and rejects a non-200 reply or
 * an unacceptable MIME type. It then copies the body in 8 KB chunks while broadcasting PROGRESS
 * and renames the part file into place. Every failure ends in one catch that deletes the part file
 * and broadcasts ERROR with the exception message.
 */
package com.peldador.mp3surahpendekalquranlengkap;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, one request at a time. The bytes go to
 * a ".part" file first, so a failed or cancelled download leaves no partial file at TO_PATH.
 */
public class FileDownloader extends BackgroundService {

    public FileDownloader() {
        super("com.peldador.mp3surahpendekalquranlengkap.FileDownloader.broadcast.", false);
    }

    @Override
    void handle(Intent request) {
        String url = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // An existing file is reported as downloaded without any request unless EXTRA_OVERWRITE is
        // true.
        if (file.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            send(message("DOWNLOADED", request));
            return;
        }
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept",
                    request.getStringExtra("com.peldador.mp3surahpendekalquranlengkap.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(
                    "com.peldador.mp3surahpendekalquranlengkap.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
            // is checked as "text/html". A missing type or list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            send(message("DOWNLOADING", request));

            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // cancelled is checked before each read, so a stop takes effect at the next chunk,
                // but a read already blocked must return first.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    send(message("PROGRESS", request)
                            .putExtra("com.peldador.mp3surahpendekalquranlengkap.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.peldador.mp3surahpendekalquranlengkap.extra.TOTAL_BYTES", total));
                }
            }
            if (cancelled) {
                part.delete();
                send(message("CANCELLED", request));
            } else if (part.renameTo(file)) {
                send(message("DOWNLOADED", request));
            } else {
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            // For failures before the copy no part file exists, and delete just returns false.
            part.delete();
            send(message("ERROR", request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
