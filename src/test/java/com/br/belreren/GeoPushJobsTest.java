/*
 * Robolectric tests that feed hand-made locations to MyLocationService and check what it does with
 * them: the areas it saves in preferences, the rows the server's clients_locations table receives
 * and the notifications it posts. Each of the first two tests signs in, picks a dealer and builds
 * a fresh service through signedInWithDealer, which must run before at(). The third test checks
 * that with LOCATION_SERVICE_ENABLED false no alarm is scheduled and the receiver starts no
 * service, while both components stay declared.
 */
package com.br.belreren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.ListView;

import com.br.belreren.main_app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The geo-push service checks each location against the dealer's areas and shows each push once. */
public class GeoPushJobsTest extends SignedInTestBase {

    /**
     * Set only by signedInWithDealer; at() calls into it, so using at() first fails on a null
     * service.
     */
    private MyLocationService service;

    /** Signed in with the dealer chosen in the dealers list (row 0 = company 1, row 1 = company 2). */
    private void signedInWithDealer(int row) {
        signIn("maria@exemplo.com.br", "123456");
        EmpresasActivity dealers = Robolectric.buildActivity(EmpresasActivity.class,
                new Intent().putExtra("title", "Qual a sua concessionária preferida?")).setup().get();
        ListView list = dealers.findViewById(R.id.listEmpresas);
        shadowOf(list).performItemClick(row);
        // The service is created and started once the dealer is already picked; startCommand
        // passes flags 0 and start id 1.
        service = Robolectric.buildService(MyLocationService.class).create().startCommand(0, 1).get();
    }

    private void at(double lat, double lng) {
        // The location goes straight to onLocationChanged, with only latitude and longitude set,
        // so no real location provider is involved.
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        service.onLocationChanged(l);
    }

    private static List<Notification> shown() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification posted through the app's NotificationManager; the second test
        // compares them as a set of texts, not by order.
        return shadowOf(nm).getAllNotifications();
    }

    private List<String> reported() {
        List<String> ids = new ArrayList<>();
        // One geo_push_id per clients_locations row, in the table's order.
        server.table("clients_locations").forEach(r -> ids.add(r.get("geo_push_id").getAsString()));
        return ids;
    }

    @Test
    public void locationInsideAnAreaIsReportedAndShown() {
        signedInWithDealer(0);
        // The first location only triggers the download of the areas for company 1.
        at(-23.5614, -46.6559);
        waitFor("the areas downloaded", () -> Config.getPreferencesString("geoPushes", service).contains("circle"));
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("GET /gestor_web/geo_pushes/listLocations/1 ")));
        // The same point is sent again because the first fix arrived before any area was stored,
        // so only this one can match.
        at(-23.5614, -46.6559);
        waitFor("the location reported", () -> reported().size() == 1);
        assertEquals("1", reported().get(0));
        assertEquals("1", server.table("clients_locations").get(0).get("client_id").getAsString());
        waitFor("the push shown", () -> shown().size() == 1);
        Notification n = shown().get(0);
        assertEquals("Você está perto da Auto Japan Honda: venha tomar um café!", shadowOf(n).getContentText());
        // Android 8+ shows nothing under a channel that does not exist
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        // Tapping the push opens an intent whose "Notification" extra is "main".
        assertEquals("main", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("Notification"));
    }

    @Test
    public void areasHoldThePositionAndEachPushIsShownOnce() {
        signedInWithDealer(1);
        at(0, 0);
        // The point (0, 0) lies outside every area and serves only to trigger the download.
        waitFor("the areas downloaded", () -> Config.getPreferencesString("geoPushes", service).contains("polygon"));
        // a refresh due while the server is unreachable keeps the areas
        drainTasks();
        // An old last-update stamp makes a refresh due on the next location.
        Config.savePreferencesString("geopusheslastupdate", "01/01/2020 00:00:00", service);
        // Nothing listens on port 1 of the loopback address, so the refresh request fails.
        Config.setUrlServidor("http://127.0.0.1:1/");
        at(0, 0);
        drainTasks();
        // The real server address is restored before the areas are checked and the later reports
        // are sent.
        Config.setUrlServidor(server.url());
        assertTrue(Config.getPreferencesString("geoPushes", service).contains("polygon"));
        at(-23.6536, -46.65);   // 400 m from the 300 m circle
        at(-23.6518, -46.65);   // 200 m: inside the circle
        waitFor("the circle's push", () -> shown().size() == 1);
        at(-23.675, -46.705);   // inside the rectangle, outside the polygon
        waitFor("the rectangle's push", () -> shown().size() == 2);
        at(-23.685, -46.695);   // inside the polygon (and the rectangle, already shown)
        waitFor("the polygon's push", () -> shown().size() == 3);
        // A second fix inside the polygon must not show its push again.
        at(-23.685, -46.695);
        at(-23.60, -46.60);     // outside every area
        drainTasks();
        assertEquals(3, shown().size());
        // Three reports, one per area entered, in the order the circle, rectangle and polygon were
        // reached.
        assertEquals(List.of("4", "3", "2"), reported());
        Map<String, Intent> taps = new HashMap<>();
        // Each push's text is mapped to the intent its tap would open.
        shown().forEach(n -> taps.put(shadowOf(n).getContentText().toString(), shadowOf(n.contentIntent).getSavedIntent()));
        assertEquals(Set.of("Lava-rápido Toyota com 10% de desconto.", "Feirão de seminovos neste fim de semana.",
                "Revisão Toyota com hora marcada aqui perto."), taps.keySet());
        // The used-car fair push opens its link as the intent's data.
        assertEquals("https://example.com/feirao", taps.get("Feirão de seminovos neste fim de semana.").getDataString());
    }

    @Test
    public void offWhileTheFlagIsFalseButRegistered() throws Exception {
        // Precondition: the flag is off, otherwise the assertions below do not apply.
        assertFalse(Constants.LOCATION_SERVICE_ENABLED);
        mainScreen();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        // The receiver is run directly with an empty intent and must start no service.
        new MyLocationBroadCast().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
        // getServiceInfo and getReceiverInfo throw NameNotFoundException for an undeclared
        // component, so passing these calls proves both are still registered.
        app.getPackageManager().getServiceInfo(new ComponentName(app, MyLocationService.class), 0);
        app.getPackageManager().getReceiverInfo(new ComponentName(app, MyLocationBroadCast.class), 0);
    }
}
