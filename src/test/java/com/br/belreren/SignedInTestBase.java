package com.br.belreren;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;

import com.br.belreren.main_app.R;

import org.robolectric.shadows.ShadowLooper;

/** Maria signed in, on the main screen (the car tour ended as its last page ends it). */
public abstract class SignedInTestBase extends AppTestBase {

    protected MainActivity mainScreen() {
        Activity next = signIn("maria@exemplo.com.br", "123456");
        if (next instanceof MeuVeiculoTourActivity) {
            Config.savePreferencesString("car_tour_started", "", next);
            next = open(new Intent(next, MainActivity.class));
        }
        MainActivity main = (MainActivity) next;
        waitFor("the first screen", () -> shown(main) != null);
        return main;
    }

    /** Waits until the AsyncTasks queued so far have run, and their results reached the screen. */
    protected static void drainTasks() {
        boolean[] done = {false};
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        waitFor("the queued tasks", () -> done[0]);
        ShadowLooper.idleMainLooper();
    }

    protected static Fragment shown(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }
}
