package com.br.belreren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.br.belreren.main_app.R;
import com.br.belreren.model.Menu;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The seed client signed in and on the main screen; menu fragments open as the drawer opens them. */
public abstract class SignedInTestBase extends AppTestBase {
    protected ActivityController<MainActivity> mainScreen;
    protected MainActivity main;

    /** Marks the first-use tours of these screens as seen, as for a returning client. */
    protected void toursSeen(String... screens) {
        for (String s : screens) {
            server.table("clients_tours").add(com.google.gson.JsonParser.parseString("{\"client_id\":1,\"tela\":\"" + s + "\",\"viewed\":1}").getAsJsonObject());
        }
    }

    /** Signs the seed client in, confirms her car in the car tour and opens the main screen. */
    protected MainActivity startSignedIn() {
        Activity tour = signIn("maria@exemplo.com.br", "123456");
        ViewPager pages = tour.findViewById(R.id.viewPager);
        waitFor("the car tour page", () -> pages.getChildCount() > 0);
        Intent[] next = new Intent[1];
        while (next[0] == null) {
            // each car's page: keep it as hers, then the next page or the main screen
            int page = pages.getCurrentItem();
            pages.requestFocus();
            pages.getFocusedChild().findViewById(R.id.btnNextCar).performClick();
            waitFor("the next car or the main screen", () -> pages.getCurrentItem() != page
                    || (next[0] = shadowOf(tour).getNextStartedActivity()) != null);
        }
        mainScreen = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        main = mainScreen.get();
        waitFor("the home screen", () -> current() != null);
        return main;
    }

    protected Fragment current() {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the menu entry with this server name, as a tap on its drawer row does. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T openMenu(String name, Class<T> type) {
        List<Menu> menus = Menu.getList(main);
        for (int i = 0; i < menus.size(); i++) {
            if (menus.get(i).getName().equals(name)) {
                main.selectItem(i + 1);
            }
        }
        waitFor(name, () -> type.isInstance(current()));
        return (T) current();
    }

    /** The main screen comes back to the front after a screen it opened has closed. */
    protected void backToMain() {
        mainScreen.pause().resume();
    }

    /** Delivers what the screen opened for a result returned to the one that opened it. */
    protected static void returnResult(Activity from, Intent request, Activity closed) {
        shadowOf(from).receiveResult(request, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
    }

    /** Maria signed in, on the main screen (the car tour ended as its last page ends it). */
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
