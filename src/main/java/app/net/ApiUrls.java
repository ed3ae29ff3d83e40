package app.net;

import app.AppSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Addresses of the content server, built on the server setting of AppSettings (read by every
 * AppSettings that is created). Both servers resolve to that setting.
 */
public class ApiUrls {

    public static final int PRIMARY_SERVER = 0;
    public static final int SANDBOX_SERVER = 1;
    /**
     * Connect timeout for isOnline, in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 1500;

    private final String baseUrl;
    private final String languageCode;

    public ApiUrls(int server, String languageCode) {
        // The base URL is read once, here; a later change to the setting does not reach this
        // instance.
        this.baseUrl = AppSettings.contentServerUrl;
        this.languageCode = languageCode;
    }

    public String getInstrumentListUrl() {
        return baseUrl + "/api/instruments?lang=" + languageCode;
    }

    public String getRhythmListUrl() {
        return baseUrl + "/api/rhythms?lang=" + languageCode;
    }

    /** The instrument's idname is appended by the caller. */
    public String getNotesUrl() {
        return baseUrl + "/files/instruments/";
    }

    /** The dash-separated instrument ids are appended by the caller. */
    public String getRhythmFileUrl() {
        return baseUrl + "/files/rhythm-samples/";
    }

    /**
     * True when the content server accepts a connection. Called on the main thread, so the connect
     * runs on a helper thread that is joined.
     */
    public static boolean isOnline() throws IOException, InterruptedException {
        // A malformed server setting throws MalformedURLException, an IOException, before any
        // thread starts.
        final URL url = new URL(AppSettings.contentServerUrl);
        // A one-element array lets the anonymous Runnable write a result that the caller reads.
        // Joining the thread makes that write visible.
        final boolean[] online = new boolean[1];
        Thread check = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket()) {
                    // getPort is -1 when the URL names no port, so the scheme's default port is
                    // used, e.g. 443 for https.
                    socket.connect(new InetSocketAddress(url.getHost(),
                            url.getPort() != -1 ? url.getPort() : url.getDefaultPort()), CONNECT_TIMEOUT);
                    online[0] = true;
                } catch (IOException e) {
                    // Refusal, timeout and unknown host all count as offline.
                    online[0] = false;
                }
            }
        });
        check.start();
        check.join();
        return online[0];
    }
}
