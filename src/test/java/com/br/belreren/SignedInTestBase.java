package com.br.belreren;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.br.belreren.main_app.R;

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

    protected static Fragment shown(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }
}
