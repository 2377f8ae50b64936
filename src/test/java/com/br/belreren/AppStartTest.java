/*
 * Launches the app as the system launcher would and follows it to the first screen a new install
 * shows. The launch intent opens MainActivity, which hands over to WelcomeActivity, and the test
 * waits until one installation record reaches the server. The shown window is drawn into a bitmap
 * and saved as a PNG, and its visible texts are collected and printed. Native graphics mode and
 * the 360x640dp xhdpi qualifiers give the screen a real size to draw.
 */
package com.br.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.br.belreren.main_app.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: starts the stand-in server and the app from its launcher, saves the screen
 * that shows to target/screenshots/start.png and prints its texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest extends AppTestBase {

    /**
     * Walks depth first in layout order; a view that is not shown ends the walk for its whole
     * subtree, and TextViews with empty text are skipped, so button labels are collected but blank
     * fields are not.
     */
    private static void texts(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void startsFromTheLauncher() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Resolves whichever activity the manifest marks as the launcher.
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity main = open(launcher);
        assertTrue(main instanceof MainActivity);

        // a new install has no session: the launcher hands over to the welcome screen
        Activity shown = open(nextStarted(main));
        assertTrue(shown instanceof WelcomeActivity);
        // Exactly one row: the first start registers a single installation id.
        waitFor("the installation id", () -> server.table("installations").size() == 1);

        View decor = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; at xhdpi (2 px per dp) the 360dp width
        // gives 720 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        // The mkdirs result is not checked; a directory that cannot be made surfaces when the
        // stream opens.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect; the assertion fails if the
            // write does not succeed.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }

        List<String> texts = new ArrayList<>();
        texts(decor, texts);
        System.out.println("stand-in backend at " + server.url() + "; screen " + shown.getClass().getSimpleName()
                + " saved to " + out.getAbsolutePath() + "; its texts:");
        for (String t : texts) System.out.println("  " + t);

        // The title must be among the shown texts, not merely in the layout.
        assertTrue(texts.contains(shown.getString(R.string.welcome_title)));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.welcome_singUpButton).getVisibility());
        // isShown also requires every ancestor to be visible, unlike the visibility check on the
        // line above.
        assertTrue(shown.findViewById(R.id.welcome_signInButton).isShown());
    }
}
