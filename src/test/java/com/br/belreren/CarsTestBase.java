package com.br.belreren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.br.belreren.main_app.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Brings the seed client to the app's main screen, and reads what the screens, the database and the stand-in hold. */
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
public abstract class CarsTestBase extends AppTestBase {

    /** The main screen, kept to take it through pause and resume. */
    protected ActivityController<MainActivity> mainScreen;

    /** Signs Maria in, confirms her cars in the car tour as shown, and returns the main screen showing the home fragment. */
    protected MainActivity openMain() {
        Intent next = confirmTour((MeuVeiculoTourActivity) signIn("maria@exemplo.com.br", "123456"));
        MainActivity main = (mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup()).get();
        waitFor("the home screen", () -> shown(main) instanceof MeuVeiculo2Fragment);
        return main;
    }

    /** openMain, once the dashboard has loaded its car and routine cards. */
    protected MainActivity openHome() {
        MainActivity main = openMain();
        waitFor("the routine cards", () -> cards(main).getAdapter().getItemCount() > 0);
        return main;
    }

    /** Presses the confirm button of each car page of the tour; returns the screen it opens at the end (null when it only closes). */
    protected static Intent confirmTour(MeuVeiculoTourActivity tour) {
        ViewPager pager = tour.findViewById(R.id.viewPager);
        waitFor("the tour's cars", () -> pager.getAdapter() != null);
        while (!tour.isFinishing()) {
            int current = pager.getCurrentItem();
            page(pager).findViewById(R.id.btnNextCar).performClick();
            waitFor("the next car", () -> tour.isFinishing() || pager.getCurrentItem() != current);
        }
        return shadowOf(tour).getNextStartedActivity();
    }

    /** The tour page in view, found as MeuVeiculoTourActivity finds it. */
    protected static View page(ViewPager pager) {
        pager.requestFocus();
        return pager.getFocusedChild();
    }

    protected static Fragment shown(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static RecyclerView cards(Activity main) {
        return main.findViewById(R.id.routines_recyclerView);
    }

    /** The row view at position once the list has laid it out. */
    protected static View row(RecyclerView list, int position) {
        View[] v = {null};
        waitFor("row " + position, () -> (v[0] = list.getLayoutManager().findViewByPosition(position)) != null);
        return v[0];
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The alert dialog on screen (progress dialogs are skipped). */
    protected static AlertDialog alert() {
        AlertDialog[] shown = {null};
        waitFor("an alert", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog && d.isShowing()) shown[0] = (AlertDialog) d;
            return shown[0] != null;
        });
        return shown[0];
    }

    /** The user leaves the main screen and comes back to it. */
    protected void comeBack() {
        mainScreen.pause().resume();
    }

    /** A finger taps (or holds) the row at position of a list whose rows react to touches. */
    protected static void touch(RecyclerView list, int position, boolean hold) {
        View r = row(list, position);
        float x = r.getLeft() + 5, y = r.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis() + 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Takes a photo through the picture menu of a car screen: a camera app answers with a picture where the app asked for it. */
    protected static void takePhoto(Activity screen) throws Exception {
        // FileProvider keeps the files folder of the first test that used it; each test has its own folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Camera";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(screen, R.id.meu_carro_detail_ImageViewBackground);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_take_picture));
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertTrue(request.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
        try (FileOutputStream out = new FileOutputStream(Config.getPreferencesString("cameraFileName", screen))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
    }

    /** Adds a second car of Maria's to the stand-in, as the dealer would register it. */
    protected JsonObject serverCar() {
        JsonObject car = JsonParser.parseString("{\"id\": 2, \"client_id\": 1, \"model\": \"COROLLA XEI 2.0\", \"marca\": \"TOYOTA\","
                + " \"color\": \"BRANCO\", \"odometer\": \"42000\", \"ano_modelo\": \"2018\", \"ano_fabricacao\": \"2018\","
                + " \"license_plate\": \"FGH4J56\", \"chassi\": \"9BRBL3HE0J0123456\", \"efficiency\": null}").getAsJsonObject();
        server.table("cars").add(car);
        return car;
    }

    /** The stand-in's row of table with this id. */
    protected JsonObject remote(String table, long id) {
        for (JsonObject o : server.table(table)) if (o.get("id").getAsLong() == id) return o;
        return null;
    }

    protected static String str(JsonObject o, String key) {
        return o.get(key) == null || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    /** The first column of the first row the app's database gives for the query (null when none). */
    protected static String db(String sql, String... args) {
        SQLiteDatabase database = new MyAppDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = database.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            database.close();
        }
    }

    /** The server log holds a request to this path. */
    protected boolean called(String path) {
        for (String line : server.log()) if (line.contains(" /gestor_web" + path)) return true;
        return false;
    }
}
