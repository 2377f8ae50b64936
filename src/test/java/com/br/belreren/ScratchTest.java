package com.br.belreren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.br.belreren.main_app.R;

import org.junit.Test;

public class ScratchTest extends AppTestBase {
    @Test
    public void flow() {
        Activity tour = signIn("maria@exemplo.com.br", "123456");
        System.out.println("OPENED " + tour.getClass());
        CustomViewPager pager = tour.findViewById(R.id.viewPager);
        waitFor("tour pages", () -> pager.getAdapter() != null && pager.getChildCount() > 0);
        pager.getChildAt(0).findViewById(R.id.btnNextCar).performClick();
        Intent main = nextStarted(tour);
        System.out.println("NEXT " + main.getComponent());
        MainActivity m = open(main);
        waitFor("home", () -> m.getFragmentManager().findFragmentById(R.id.content_frame) != null);
        System.out.println("FRAG " + m.getFragmentManager().findFragmentById(R.id.content_frame));
        waitFor("model", () -> ((TextView) m.findViewById(R.id.lblModel)).getText().length() > 0);
        System.out.println("MODEL " + ((TextView) m.findViewById(R.id.lblModel)).getText());
        System.out.println("STARTED " + shadowOf(m).getNextStartedActivity());
        for (String l : server.log()) System.out.println("LOG " + l);
    }
}
