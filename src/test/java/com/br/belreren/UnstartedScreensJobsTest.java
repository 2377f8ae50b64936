/*
 * Checks that four activities are declared in the manifest and behave when opened by hand. The car
 * list returns the tapped car as an activity result. The brand list's choice reaches the add-car
 * screen's brand spinner. The complaint screen records audio clips and plays them. Setup and
 * waiting come from SignedInTestBase helpers, while Robolectric shadows provide touches,
 * permission grants, activity results and media playback.
 */
package com.br.belreren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.main_app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/** The screens nothing in the code starts are registered and open with what they need. */
public class UnstartedScreensJobsTest extends SignedInTestBase {

    @Test
    public void registeredAndOpenWithWhatTheyNeed() throws Exception {
        for (Class<?> c : new Class<?>[] {MarcasActivity.class, VeiculosListActivity.class, ReclamacoesAddActivity.class, SignupCnpjActivity.class}) {
            // getActivityInfo throws NameNotFoundException for an activity the manifest does not
            // declare, so this call alone fails the test for any class in the array; its result is
            // not needed.
            RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), c), 0);
        }
        // The sign-up screen only has to pass create, start and resume without throwing and end up
        // with a content root.
        assertNotNull(Robolectric.buildActivity(SignupCnpjActivity.class).setup().get().findViewById(android.R.id.content));

        MainActivity main = mainScreen();
        brandsStored(main);

        Activity cars = open(new Intent(main, VeiculosListActivity.class));
        ListView carList = cars.findViewById(R.id.listView);
        // The list fills asynchronously, so the test polls until the adapter holds exactly the one
        // stored car before tapping it.
        waitFor("the cars listed", () -> carList.getAdapter().getCount() == 1);
        shadowOf(carList).performItemClick(0);
        Intent car = shadowOf(cars).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(cars).getResultCode());
        assertEquals("ABC1D23 - CIVIC EXL 2.0", car.getStringExtra("SELECIONADO"));
        assertEquals("HONDA", car.getStringExtra("MARCA"));
        assertEquals("ABC1D23", car.getStringExtra("PLACA"));

        // MarcasActivity's pick goes to the brand handler (request 3) that MeuCarroAdd keeps for it
        MeuCarroAddActivity add = open(new Intent(main, MeuCarroAddActivity.class));
        // Runs the work queued by opening the add screen before the brand pick starts.
        drainTasks();
        Intent pick = new Intent(add, MarcasActivity.class);
        // Starting the pick from the add screen under SELECT_MARCA ties the later result to that
        // request code.
        add.startActivityForResult(pick, MeuCarroAddActivity.SELECT_MARCA);
        // Robolectric records started intents instead of launching them, so the brand screen is
        // built from the recorded intent.
        Activity brands = open(shadowOf(add).getNextStartedActivity());
        ListView brandList = brands.findViewById(R.id.marcasListView);
        // Position 2 holds TOYOTA only because of the order in which the brands were stored
        // earlier.
        assertEquals("TOYOTA", brandList.getAdapter().getItem(2));
        shadowOf(brandList).performItemClick(2);
        assertTrue(brands.isFinishing());
        // Robolectric does not pass results between activities by itself; receiveResult hands the
        // brand screen's code and intent to the add screen as the answer to the pick intent.
        shadowOf(add).receiveResult(pick, shadowOf(brands).getResultCode(), shadowOf(brands).getResultIntent());
        assertEquals("TOYOTA", ((Spinner) add.findViewById(R.id.marca_spinner)).getSelectedItem());
    }

    private static void press(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // The event's down time and event time are both now, at point (10, 10), and it goes
        // straight to dispatchTouchEvent, so the view's touch handling sees it without any layout
        // hit-testing.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    private static int icon(ImageView v) {
        // Reads back the drawable resource id the ImageView was given, so icon switches can be
        // compared by resource.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void complaintAudioIsRecordedAndPlayed() {
        org.robolectric.android.controller.ActivityController<ReclamacoesAddActivity> screen = Robolectric.buildActivity(ReclamacoesAddActivity.class).setup();
        ReclamacoesAddActivity complaint = screen.get();
        RecyclerView recordings = complaint.findViewById(R.id.recycler_view);
        View mic = complaint.findViewById(R.id.btnMic);
        // the first press only asks for the microphone
        press(mic, MotionEvent.ACTION_DOWN);
        press(mic, MotionEvent.ACTION_UP);
        // Without the RECORD_AUDIO grant, the press pair adds no recording.
        assertEquals(0, recordings.getAdapter().getItemCount());
        shadowOf(complaint).grantPermissions(Manifest.permission.RECORD_AUDIO);

        press(mic, MotionEvent.ACTION_DOWN);
        press(mic, MotionEvent.ACTION_UP);
        assertEquals(1, recordings.getAdapter().getItemCount());
        // Lets the RecyclerView lay out its rows, so findViewByPosition can return the new row.
        ShadowLooper.idleMainLooper();
        View row = recordings.getLayoutManager().findViewByPosition(0);
        assertEquals("Audio 1", ((TextView) row.findViewById(R.id.txtValue)).getText().toString());

        // Every clip reports a 1000 ms duration with no preparation delay, so playback completes
        // within the 2 seconds idled below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ImageView play = row.findViewById(R.id.imgIcon);
        play.performClick();
        assertEquals(R.drawable.ic_pause_circle_filled_black_24dp, icon(play));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(R.drawable.ic_play_circle_filled_black_24dp, icon(play));

        // the screen left while the clip plays: back on it, a tap plays the clip again
        play.performClick();
        // Pausing and resuming the screen during playback must leave the row able to start the
        // clip again.
        screen.pause().resume();
        play.performClick();
        assertEquals(R.drawable.ic_pause_circle_filled_black_24dp, icon(play));
    }
}
