/*
 * Starts one server replacement per JVM and writes its base URL into the preference that overrides
 * the server address before the application's own startup runs. Subclasses can override server()
 * to point the app at another instance.
 */
package flipboard;

import flipboard.app.FlipboardApplication;
import java.io.IOException;
import replacement.AppServer;

/** The app as it starts, with its server setting pointed at the server replacement on this machine. */
public class TestApp extends FlipboardApplication {
    public static AppServer server;

    /** The server that this app's setting points at. */
    protected AppServer server() throws IOException {
        // Started lazily on first use and kept in the static field, so tests can read its baseUrl.
        if (server == null) server = AppServer.start();
        return server;
    }

    @Override
    public void onCreate() {
        // Android always has a default handler (the one that ends the process); the JVM under Robolectric has none.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
        try {
            getSharedPreferences("flipboard_settings", MODE_PRIVATE).edit()
                    .putString("pref_key_flap_base_url_override", server().baseUrl()).commit();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The preference is committed synchronously, so it is stored before super.onCreate runs.
        super.onCreate();
    }
}
