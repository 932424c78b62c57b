package app.log;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the app's assets over HTTP, e.g. /game/index.html is the asset game/index.html. One
 * server per process; it accepts on a background daemon thread.
 */
public class AssetHttpServer extends NanoHTTPD {
    public static AssetHttpServer server;
    public final AssetManager assets;

    public AssetHttpServer(Context context, String host, int port) {
        super(host, port);
        assets = context.getApplicationContext().getAssets();
    }

    /**
     * A port in 20000-29999 derived from the package name, so each app gets its own.
     */
    public static int getPortForPackage(Context context) {
        // The mask clears the sign bit so the remainder is 0-9999. A hash of 123456789 gives port
        // 26789.
        return 20000 + (context.getPackageName().hashCode() & 0x7fffffff) % 10000;
    }

    /**
     * Returns once the server listens; a taken port moves it to the next one (up to 20 tries).
     * A second call does nothing.
     */
    public static synchronized void startServer(Context context, String host, int port) {
        // Tries port through port+19, so a start near 29999 can go past 30000. The loop stops at
        // the first success, and a set server makes later calls return at once.
        for (int p = port; server == null && p < port + 20; p++) {
            AssetHttpServer candidate = new AssetHttpServer(context, host, p);
            try {
                // true makes the accept thread a daemon, so it does not keep the process alive.
                candidate.start(SOCKET_READ_TIMEOUT, true);
                server = candidate;
                AppHelper.logInfo("AssetHttpServer on " + host + ":" + p);
            } catch (IOException e) {
                AppHelper.logError("AssetHttpServer port " + p + ": " + e);
            }
        }
    }

    public static int getPort() {
        return server == null ? -1 : server.getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Drops the leading "/" because asset paths are relative.
        String path = session.getUri().substring(1);
        try {
            return newChunkedResponse(Response.Status.OK, getMimeTypeForFile(path), assets.open(path));
        } catch (IOException e) {
            // Any open failure, including a missing asset, is answered with 404.
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
    }
}
