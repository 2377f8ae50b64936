/*
 * Exercises the Firebase messaging service under Robolectric against the test server. A new token
 * is stored in preferences and written to the client record. A token whose send fails is sent by
 * the next main-screen start. Each data message becomes a notification whose tap opens a
 * main-screen fragment. Each test reaches the main screen with mainScreen, drives a service built
 * by service(), reads notifications back by id from the shadowed NotificationManager, and checks
 * the inherited server's tables and request log.
 */
package com.br.belreren;

import static com.br.belreren.util.GlobalConstants.PUSH_TOKEN;
import static com.br.belreren.util.GlobalConstants.SENT_TOKEN_TO_SERVER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.br.belreren.push.MyFirebaseMessagingService;
import com.br.belreren.util.PreferenceUtil;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The push token goes to the server; a data message becomes a notification that opens its screen. */
public class PushJobsTest extends SignedInTestBase {

    /**
     * Each call builds and creates a new service instance, so no test reuses one service object
     * across messages; what carries over lives in preferences and the notification manager.
     */
    private static MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * The id is parsed as the notification id, so "7" is fetched with getNotification(7); an id
     * that is not a number makes parseInt throw NumberFormatException, and a missing notification
     * fails the assertNotNull.
     */
    private static Notification receive(String message, String id) {
        service().onMessageReceived(new RemoteMessage.Builder("1234567890@gcm.googleapis.com")
                .addData("message", message).addData("title", "Auto Japan").addData("id", id).build());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(Integer.parseInt(id));
        assertNotNull(n);
        // Android 8+ shows nothing under a channel that does not exist
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        return n;
    }

    /** Taps the notification once the screens opened before have settled (each refreshes the stored menu). */
    private MainActivity tap(Notification n) {
        drainTasks();
        // The saved intent is what the pending intent would deliver, so opening it starts the same
        // MainActivity a real tap would.
        return open(shadowOf(n.contentIntent).getSavedIntent());
    }

    private long tokenRequests() {
        // Counts logged requests for client 1 that carry gcm_token. The trailing space after the
        // path keeps a longer path such as /clients/edit2/10 from matching.
        return server.log().stream().filter(l -> l.contains("/clients/edit2/1 ") && l.contains("gcm_token")).count();
    }

    @Test
    public void newTokenIsSentAndMessageOpensItsScreen() {
        // Reaching the main screen first gives a signed-in client whose record the new token is
        // written to.
        mainScreen();
        service().onNewToken("token-novo");
        assertEquals("token-novo", PreferenceUtil.getString(PUSH_TOKEN));
        // The server's first clients row receives the token, and the sent flag below is set only
        // after that write succeeds.
        assertEquals("token-novo", server.table("clients").get(0).get("gcm_token").getAsString());
        assertTrue(PreferenceUtil.getBoolean(SENT_TOKEN_TO_SERVER));

        // Id "7" is posted as notification 7 and carries this text as its content.
        Notification n = receive("Seu agendamento foi confirmado", "7");
        assertEquals("Seu agendamento foi confirmado", shadowOf(n).getContentText());
        MainActivity opened = tap(n);
        // A booking confirmation opens AgendamentoFragment in the tapped MainActivity.
        waitFor("the bookings screen", () -> shown(opened) instanceof AgendamentoFragment);
    }

    @Test
    public void tokenNotSentIsSentOnceByTheNextStartUp() {
        // with no token stored the start-up request asks Firebase for one: FirebaseApp must be initialised
        new MyFirebaseMessagingService().needSendTokenToServer();
        MainActivity main = mainScreen();
        // Nothing accepts connections on port 1 of the loopback address, so the token send fails:
        // the token is kept but the sent flag stays false, as checked below.
        Config.setUrlServidor("http://127.0.0.1:1/");
        service().onNewToken("token-pendente");
        // Pointing back at the test server lets the next start-up reach it.
        Config.setUrlServidor(server.url());
        assertFalse(PreferenceUtil.getBoolean(SENT_TOKEN_TO_SERVER));

        // Starting MainActivity again with the flag false sends the pending token.
        open(new Intent(main, MainActivity.class));
        waitFor("the token sent", () -> PreferenceUtil.getBoolean(SENT_TOKEN_TO_SERVER));
        assertEquals("token-pendente", server.table("clients").get(0).get("gcm_token").getAsString());
        // A third start, with the flag now true, must send nothing, so exactly one token request
        // appears in the log.
        open(new Intent(main, MainActivity.class));
        drainTasks();
        assertEquals(1, tokenRequests());
    }

    @Test
    public void eachMessageOpensTheScreenItNames() {
        mainScreen();
        // The message text picks the screen: the survey text opens PesquisasFragment, the deal and
        // opportunity texts open NegociarVeiculoFragment, and any other text opens
        // MeuVeiculo2Fragment, as the waits below check.
        Notification survey = receive("Responda nossa pesquisa de satisfação", "21");
        Notification deal = receive("Sua negociação foi atualizada", "22");
        Notification offer = receive("Nova oportunidade para você", "23");
        Notification other = receive("Bom dia!", "24");
        // a message under an id already shown replaces it, and its tap carries the new message
        receive("Bom dia!", "25");
        // receive reads notification 25 after each post, so replaced is the second one, and its
        // tap opens the deals screen.
        Notification replaced = receive("Sua negociação foi atualizada", "25");
        // a message without an id is shown under 0
        service().onMessageReceived(new RemoteMessage.Builder("1234567890@gcm.googleapis.com").addData("message", "Olá").build());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first shadowOf wraps the manager to fetch notification 0; the second wraps that
        // notification to read its content text.
        assertEquals("Olá", shadowOf(shadowOf(nm).getNotification(0)).getContentText());
        // Each tap drains pending tasks and opens its own MainActivity, so each wait below checks
        // its own instance.
        MainActivity a = tap(survey), b = tap(deal), c = tap(offer), d = tap(other), e = tap(replaced);
        waitFor("the surveys screen", () -> shown(a) instanceof PesquisasFragment);
        waitFor("the deals screen", () -> shown(b) instanceof NegociarVeiculoFragment);
        waitFor("the deals screen", () -> shown(c) instanceof NegociarVeiculoFragment);
        waitFor("the home screen", () -> shown(d) instanceof MeuVeiculo2Fragment);
        waitFor("the deals screen", () -> shown(e) instanceof NegociarVeiculoFragment);
    }
}
