package com.br.belreren;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.main_app.R;

import org.robolectric.annotation.Config;

/** Reaches the main screen as the seed client does after signing in; a tall screen shows whole lists. */
@Config(qualifiers = "h2000dp")
public abstract class MainScreenTestBase extends AppTestBase {

    /** Signs the seed client in, confirms her car in the tour and returns the main screen with its menu. */
    MainActivity mainScreen() {
        Activity tour = signIn("maria@exemplo.com.br", "123456");
        waitFor("the car tour", () -> tour.findViewById(R.id.btnNextCar) != null);
        click(tour, R.id.btnNextCar);
        MainActivity main = open(nextStarted(tour));
        RecyclerView menu = main.findViewById(R.id.RecyclerView);
        waitFor("the menu", () -> menu.getAdapter().getItemCount() > 1);
        return main;
    }

    /** The list with the id once it shows count rows. */
    static RecyclerView loadedRecycler(Activity a, int count) {
        waitFor("the list", () -> {
            RecyclerView list = a.findViewById(R.id.recycler_view);
            return list != null && list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == count
                    && list.findViewHolderForAdapterPosition(count - 1) != null;
        });
        return a.findViewById(R.id.recycler_view);
    }

    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
