package com.br.belreren;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.br.belreren.main_app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stub.BackendStub;

/**
 * Starts the stand-in backend on a free port for each test and points the app at it; helpers to
 * wait for the app's background tasks and to follow the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendStub server;

    @Before
    public void startServer() throws Exception {
        server = BackendStub.start(0);
        Config.setUrlServidor(server.url());
    }

    /** The tasks that a test leaves queued end against the stand-in, not in the next test. */
    @After
    public void stopServer() {
        drainTasks();
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds; the app's AsyncTasks run on real threads. A view
     * that has no adapter or selection yet counts as not there yet.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (NullPointerException notYet) {
                // checked again on the next turn
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the AsyncTasks queued so far have run, and their results reached the screen. */
    protected static void drainTasks() {
        boolean[] done = {false};
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        waitFor("the queued tasks", () -> done[0]);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits for the home screen's alerts task to store the brands, then the dealers' brands, that the
     * forms list; called before leaving the home screen, as the task reads it.
     */
    protected static void brandsStored(Activity home) {
        waitFor("the dealers' brands stored", () -> android.database.DatabaseUtils.queryNumEntries(
                new MyAppDbHelper(home).getReadableDatabase(), "companies_marcas") > 0);
    }

    /** Holds the tasks queued from now on until the latch counts down, as a slow network would. */
    protected static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { hold.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        });
        return hold;
    }

    /** The group's company falls due for a refresh, and the stand-in has none to give. */
    protected void groupCompanyGone(Context context) {
        server.table("group_company").clear();
        Config.savePreferencesString("groupCompanylastupdate", "", context);
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitFor("a screen opened from " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Builds, starts and shows the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity activity, int id, String text) {
        TextView view = activity.findViewById(id);
        assertNotNull(view);
        view.setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /**
     * Signs a client in through SignInActivity as a user would, and returns the screen the app
     * opens next (the main screen, or the car tour when the account has cars to confirm).
     */
    protected Activity signIn(String login, String password) {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.txtLogin, login);
        type(signIn, R.id.txtSenha, password);
        click(signIn, R.id.btnEntrar);
        return open(nextStarted(signIn));
    }
}
