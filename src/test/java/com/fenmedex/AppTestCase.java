/*
 * Base class for the Robolectric tests. Each test gets the application, a local HTTP server over a
 * fresh temporary folder, and a WorkManager rebuilt from the app's Configuration.Provider.
 * awaitWork drives WorkManager by idling the main looper and polling work info by worker class
 * name. start resolves an intent through the package manager, so manifest routing such as the
 * launcher and deep links is exercised. tearDown waits out queued work before closing the server,
 * so that late requests cannot land in the next test.
 */
package com.fenmedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.fenmedex.stubs.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/**
 * What the tests share: a fresh WorkManager per test, the site's stand-in serving a temporary
 * folder, waiting for work, and opening screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * JUnit creates and deletes this folder around each test, so files served by site never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder siteFolder = new TemporaryFolder();

    protected Application app;
    protected SiteServer site;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        site = new SiteServer(siteFolder.getRoot());
        // Clearing the cached WorkManagerImpl instances makes the next WorkManager.getInstance
        // build a new one for this test's application, rather than reusing one that holds the
        // previous application and its queued work.
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Lets the test's own work finish, so that none of it runs on into the next test. */
    @After
    public void tearDown() throws Exception {
        // workOf is checked first because awaitWork keeps waiting on an empty list and then fails,
        // so a test that never queued this worker would otherwise fail here.
        for (Class<?> worker : new Class<?>[] {NotificationWorker.class, SyncWorker.class}) {
            if (!workOf(worker).isEmpty()) {
                awaitWork(worker);
            }
        }
        // Closed only after the waits above, so workers still sending requests find a live server.
        site.close();
    }

    protected NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Posts a plain notification under that id, for a screen that is to cancel it. */
    protected void postNotification(int id) {
        // The tests only check whether a notification exists under the id, so its content is kept
        // minimal.
        notifications().notify(id, new Notification.Builder(app, "fenmedex").setSmallIcon(R.drawable.ic_logo).build());
    }

    protected List<WorkInfo> workOf(Class<?> worker) throws Exception {
        // WorkManager tags every request with its worker's full class name, so lookup by getName()
        // also finds work that the app queued without tags of its own.
        return WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get();
    }

    /** Idles the main looper, as WorkManager needs, until all work of that worker has finished. */
    protected List<WorkInfo> awaitWork(Class<?> worker) throws Exception {
        // Tries up to 200 times with 50 ms sleeps, about 10 seconds plus idle time, before
        // failing; an empty list counts as not finished yet.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = workOf(worker);
            // isFinished covers SUCCEEDED, FAILED and CANCELLED, so failed work also ends the
            // wait, and each test checks the outcome itself.
            if (!infos.isEmpty() && infos.stream().allMatch(info -> info.getState().isFinished())) {
                return infos;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("work of " + worker.getSimpleName() + " did not finish");
    }

    /** Starts the activity that the intent resolves to, as Android would. */
    protected Activity start(Intent intent) throws Exception {
        // resolveActivity follows the manifest's intent filters, so a launcher or deep-link intent
        // reaches SplashActivity; when nothing matches, info is null and the next line throws.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that the given one started next, started in turn. */
    protected Activity startNext(Activity from) throws Exception {
        // Each call takes one intent off the activity's started queue.
        return start(shadowOf(from).getNextStartedActivity());
    }

    protected static WebView webViewOf(Activity main) {
        // The WebView is the only view MainActivity passes to setContentView, so it is child 0 of
        // the content frame.
        return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static String loadedUrl(Activity main) {
        // Robolectric records the address passed to loadUrl without loading it, so this is never
        // an address reached after redirects.
        return shadowOf(webViewOf(main)).getLastLoadedUrl();
    }
}
