// Stand-in for the cloud backend SDK (com.avos.avoscloud.AVFile): a saved file keeps a copy of its
// bytes in the Store and is served by a loopback HTTP server (127.0.0.1, port chosen by the OS,
// started once at the first initialize or file save).
package com.avos.avoscloud;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public class AVFile {
    private static String base;

    String name, url, id;
    private byte[] bytes;

    private AVFile(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    public static AVFile withFile(String name, File file) throws IOException {
        return new AVFile(name, Files.readAllBytes(file.toPath()));
    }

    /** Keeps the bytes and gives the file its URL. */
    public void save() throws AVException {
        String b = server();
        synchronized (Store.class) {
            if (url != null) return;
            id = Store.newId();
            url = b + "/f/" + id + "/" + Uri.encode(name);
            Store.get().files.put(id, this);
        }
    }

    /**
     * This stub saves on the calling thread and only posts the callback, unlike the SDK, whose
     * saveInBackground uploads off the calling thread.
     */
    public void saveInBackground(SaveCallback callback) {
        AVException x = null;
        try {
            save();
        } catch (AVException e) {
            x = e;
        }
        AVObject.post(callback, null, x);
    }

    public String getUrl() { return url; }

    /** Serves the same image bytes. */
    public String getThumbnailUrl(boolean scaleToFit, int width, int height) {
        return url == null ? null : url + "?thumbnail=" + width + "x" + height;
    }

    /**
     * This stub ignores quality and format, unlike the SDK, which passes them to its image
     * processing.
     */
    public String getThumbnailUrl(boolean scaleToFit, int width, int height, int quality, String format) {
        return getThumbnailUrl(scaleToFit, width, height);
    }

    AVFile copy() {
        AVFile f = new AVFile(name, null);
        f.url = url;
        f.id = id;
        return f;
    }

    /** Starts the loopback server once (from a daemon thread, so its threads never hold the JVM). */
    static synchronized String server() throws AVException {
        if (base != null) return base;
        final HttpServer[] s = new HttpServer[1];
        final IOException[] err = new IOException[1];
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    s[0] = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                    s[0].createContext("/", new HttpHandler() {
                        @Override
                        public void handle(HttpExchange ex) throws IOException {
                            String[] p = ex.getRequestURI().getPath().split("/");
                            AVFile f;
                            synchronized (Store.class) {
                                f = p.length > 2 ? Store.get().files.get(p[2]) : null;
                            }
                            if (f == null) {
                                ex.sendResponseHeaders(404, -1);
                            } else {
                                String type = URLConnection.guessContentTypeFromName(f.name);
                                ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                                ex.sendResponseHeaders(200, f.bytes.length == 0 ? -1 : f.bytes.length);
                                OutputStream os = ex.getResponseBody();
                                os.write(f.bytes);
                                os.close();
                            }
                            ex.close();
                        }
                    });
                    s[0].start();
                } catch (IOException e) {
                    err[0] = e;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (s[0] == null) throw new AVException(100, "File server failed: " + err[0]);
        base = "http://127.0.0.1:" + s[0].getAddress().getPort();
        return base;
    }
}
