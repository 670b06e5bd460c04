package com.peltavik.songs.amardig;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and tells the audio cache how it
 * goes through local broadcasts that carry the request's own extras.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.peltavik.songs.amardig.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.peltavik.songs.amardig.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.peltavik.songs.amardig.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.peltavik.songs.amardig.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.peltavik.songs.amardig.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.peltavik.songs.amardig.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.peltavik.songs.amardig.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.peltavik.songs.amardig.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.peltavik.songs.amardig.extra.ERROR_MESSAGE";

    /** The uris whose download a CANCEL has asked to stop, until that CANCEL reaches the queue. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null)
                cancelled.add(uri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (cancelled.contains(fromUri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                error(intent, "HTTP " + code + " for " + fromUri);
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null)
                mimeType = mimeType.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                error(intent, "Unacceptable " + mimeType + " for " + fromUri);
                return;
            }
            long total = connection.getContentLength();
            broadcast(intent, "DOWNLOADING");
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    if (cancelled.contains(fromUri))
                        break;
                    out.write(buffer, 0, n);
                    bytes += n;
                    broadcast(new Intent(intent).putExtra(EXTRA_PROGRESS_BYTES, bytes)
                            .putExtra(EXTRA_TOTAL_BYTES, total), "PROGRESS");
                }
            }
            if (cancelled.contains(fromUri)) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if (part.renameTo(new File(toPath))) {
                broadcast(intent, "DOWNLOADED");
            } else {
                part.delete();
                error(intent, "Cannot write " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void error(Intent request, String message) {
        broadcast(new Intent(request).putExtra(EXTRA_ERROR_MESSAGE, message), "ERROR");
    }

    private void broadcast(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
