/*
 * Drives the alerts flow from a signed-in home screen against the server tables that the base
 * class seeds. One more unread push notification is added, the home badge is awaited, and the
 * alerts screen is opened from it and its rows are checked. Each of the three rows is then tapped
 * in turn and the matching server record is awaited as viewed. Returning home must hide the badge,
 * and the unread count must have been asked of the server.
 */
package com.br.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.main_app.R;
import com.google.gson.JsonParser;

import org.junit.Test;

/** The alerts list from the home badge, opening one, marking them viewed and the unread count. */
public class AlertsJobTest extends CarsTestBase {

    @Test
    public void alertsListOpensMarksViewedAndTheBadgeCountsWhatIsLeft() {
        // A second unread push notification with no picture; url_toopen is the text "null", not
        // JSON null, and its tap must start no screen.
        server.table("push_notifications").add(JsonParser.parseString("{\"id\": 2, \"client_id\": 1, \"message\": \"Obrigado pela visita\","
                + " \"type\": \"simple_message\", \"created\": \"2024-05-03 09:30:00\", \"picture_url\": null, \"url_toopen\": \"null\","
                + " \"viewed\": false}").getAsJsonObject());
        MainActivity main = openHome();
        // With the added notification the badge reads 3, the same three rows the list shows below.
        waitFor("the badge", () -> text(main, R.id.textOne).equals("3"));
        click(main, R.id.btnNotifications);
        Intent intent = nextStarted(main);
        // The alerts screen gets the signed-in user's server id as a Long extra, so comparing with
        // an Integer would fail.
        assertEquals(Long.valueOf(1), intent.getSerializableExtra("server_user_id"));
        AlertsActivity alerts = open(intent);
        RecyclerView list = alerts.findViewById(R.id.alertas_recyclerView);
        waitFor("the alerts", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("Revisão com 20% de desconto em maio", text(row(list, 0), R.id.home_feed_content_textView));
        assertEquals("01/05/2024 10:00", text(row(list, 0), R.id.home_feed_created_textView));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.home_feed_media_imageView).getVisibility());
        assertEquals("Revisão dos 10.000 km se aproximando", text(row(list, 2), R.id.home_feed_content_textView));

        // The first alert carries a link, so tapping it starts a view intent for that address.
        touch(list, 0, false);
        Intent page = nextStarted(alerts);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://example.com/promocao"), page.getData());
        // Waiting for the progress view to be gone as well makes the next tap land on the reloaded
        // rows.
        waitFor("the first marked viewed", () -> remote("push_notifications", 1).get("viewed").getAsBoolean() && reloaded(alerts));

        touch(list, 1, false);
        waitFor("the second marked viewed", () -> remote("push_notifications", 2).get("viewed").getAsBoolean() && reloaded(alerts));
        // No screen was started for the second alert, whose link is the text "null".
        assertNull(shadowOf(alerts).getNextStartedActivity());

        touch(list, 2, false);
        // The third row comes from clients_alerts, not push_notifications, so that table's record
        // is the one marked.
        waitFor("the client alert marked viewed", () -> remote("clients_alerts", 1).get("viewed").getAsBoolean());
        // After this reload the list holds two rows instead of three.
        waitFor("the list reloaded", () -> list.getAdapter().getItemCount() == 2);

        comeBack();
        // INVISIBLE rather than GONE: the badge keeps its space on the home screen.
        waitFor("no badge", () -> main.findViewById(R.id.textOne).getVisibility() == View.INVISIBLE);
        assertTrue(called("/clients/retornaAlertasQuantidade/1"));
    }

    /**
     * Progress GONE also holds before any reload starts, so callers pair it with a server-side
     * check.
     */
    private static boolean reloaded(AlertsActivity alerts) {
        return alerts.findViewById(R.id.progress).getVisibility() == View.GONE;
    }
}
