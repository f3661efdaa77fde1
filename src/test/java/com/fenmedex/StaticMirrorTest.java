/*
 * Checks that SyncWorker fetches the hash list from the static-file host and downloads each listed
 * file into cache/temp, with / in the path turned into _. It stores the list and its SHA-1 beside
 * the files. The host's https addresses are sent to the local server by a URL handler set for the
 * whole JVM. On later runs an unchanged list leaves the mirror untouched, and a changed list
 * fetches only the file that changed.
 */
package com.fenmedex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/** SyncWorker mirroring the site's static files from the stand-in (job 11). */
public class StaticMirrorTest extends AppTestCase {

    /** Routes the code's https addresses of the static-file host to the stand-in on this machine. */
    @BeforeClass
    public static void routeSiteToStandIn() {
        // site.port marks that the factory is already installed; setURLStreamHandlerFactory throws
        // an Error on a second call, so later test classes skip it.
        if (System.getProperty("site.port") != null) {
            return; // the JVM keeps one factory for good
        }
        // Holds a placeholder until a test sets the real port; the value is read again on every
        // connection.
        System.setProperty("site.port", "0");
        // Returning null for any other protocol leaves it to the JVM's default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!url.getHost().endsWith("appsite.example")) {
                    // Any other https host fails as unknown instead of being looked up on the
                    // network.
                    throw new UnknownHostException(url.getHost());
                }
                // getFile keeps path and query, so the request reaches the local server unchanged,
                // only over plain http.
                return new URL("http", "127.0.0.1", Integer.getInteger("site.port"), url.getFile()).openConnection();
            }
        });
    }

    private File staticFile(String path, String text) throws IOException {
        File file = new File(siteFolder.getRoot(), "app/static/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private File mirrored(String name) {
        // SyncWorker's mirror folder is temp inside the app's cache directory.
        return new File(new File(app.getCacheDir(), "temp"), name);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(mirrored(name).toPath()), StandardCharsets.UTF_8);
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Two lowercase hex digits per byte, the same form as the server's list.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void syncAgain() throws Exception {
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(SyncWorker.class));
        awaitWork(SyncWorker.class);
    }

    @Test
    public void mirrorsNewAndChangedFilesOnly() throws Exception {
        // Set in each test because each test's server gets a new port.
        System.setProperty("site.port", String.valueOf(site.port()));
        staticFile("css/app.css", "body{}");
        File script = staticFile("js/app.js", "let a=1;");
        // Starting MainActivity is what queues the first SyncWorker run.
        start(new Intent(app, MainActivity.class));
        awaitWork(SyncWorker.class);

        // Entries come in path order as path:sha1, each ending with ;.
        String list = "css/app.css:" + sha1("body{}") + ";js/app.js:" + sha1("let a=1;") + ";";
        assertEquals("body{}", read("css_app.css"));
        assertEquals("let a=1;", read("js_app.js"));
        assertEquals(list, read("static_files.txt"));
        assertEquals(sha1(list), read("static_hash.txt"));

        // Unchanged: the stored hash is sent, the list comes back empty and nothing is written.
        mirrored("css_app.css").setLastModified(1_000_000);
        mirrored("static_hash.txt").setLastModified(1_000_000);
        syncAgain();
        assertEquals(1_000_000, mirrored("css_app.css").lastModified());
        assertEquals(1_000_000, mirrored("static_hash.txt").lastModified());

        // One file changed: only it is fetched again, and the stored hash follows the new list.
        Files.write(script.toPath(), "let a=2;".getBytes(StandardCharsets.UTF_8));
        syncAgain();
        String newList = "css/app.css:" + sha1("body{}") + ";js/app.js:" + sha1("let a=2;") + ";";
        // The unchanged stylesheet keeps its marked timestamp, so only the script was fetched
        // again.
        assertEquals(1_000_000, mirrored("css_app.css").lastModified());
        assertEquals("let a=2;", read("js_app.js"));
        assertEquals(newList, read("static_files.txt"));
        assertEquals(sha1(newList), read("static_hash.txt"));
    }
}
