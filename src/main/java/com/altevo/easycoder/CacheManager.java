package com.altevo.easycoder;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps lesson videos in the app's storage, so that the player can play them without streaming.
 */
public class CacheManager {
    String TAG = "CacheManager";
    String videoUrl = "https://media-host.example/videos/java/";

    /** Downloads the named video in the background, unless it is cached already. */
    public void addVideo(Context context, String name) {
        File videoFile = getVideoFile(context, name);
        if (videoFile.exists())
            return;
        new Thread(() -> {
            File partFile = new File(videoFile.getPath() + ".part");
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(videoUrl + name + ".mp4").openConnection();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "not cached: " + name + " (HTTP " + conn.getResponseCode() + ")");
                    return;
                }
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                }
                // the file appears under its name only once it is whole
                if (partFile.renameTo(videoFile))
                    Log.d(TAG, "cached: " + name);
            } catch (IOException e) {
                e.printStackTrace();
                partFile.delete();
            }
        }).start();
    }

    /** The cached file of the named video, or null when it is not cached. */
    public File searchForVideo(Context context, String name) {
        File videoFile = getVideoFile(context, name);
        return videoFile.exists() ? videoFile : null;
    }

    public void removeVideo(Context context, String name) {
        getVideoFile(context, name).delete();
    }

    private File getVideoFile(Context context, String name) {
        File folder = new File(context.getFilesDir(), "videos");
        folder.mkdirs();
        return new File(folder, name + ".mp4");
    }
}
