/*
 * Shows the user's alerts and push notifications in one vertical list; a tap opens the row's link
 * and marks the row viewed. onCreate wires the toolbar, a bitmap cache sized in kilobytes, the
 * touch listener and the adapter, then starts AlertsNotificationListTask. That task builds rows
 * off the main thread from the push_notifications array and then the alerts array, and swaps them
 * into the shared list on the main thread. A tap reaches onClickListener through
 * RecyclerViewTouchListener. For an unviewed row it starts AlertsNotificationDoneTask, which posts
 * the viewed flag and then either closes the activity or reloads the list.
 */
package com.br.belreren;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LruCache;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives row taps from RecyclerViewTouchListener through the listener interface it implements,
 * so both of that interface's callbacks must live here.
 */
public class AlertsActivity extends AppCompatActivity implements RecyclerViewOnClickListenerHack {
    private String LOG_TAG = "ALERTS";
    private List<AlertsListViewItem> list;
    private AlertsRecyclerViewAdapter adapter;
    private RecyclerView mRecyclerView;
    /**
     * Read from the launching intent and sent as the client id each time the list is requested.
     */
    private Long server_user_id;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    /**
     * Created in onCreate and handed to the adapter, which stores each downloaded image under its
     * URL.
     */
    private LruCache<String, Bitmap> mMemoryCache;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);

        // The extra must have been put as a long, or this cast throws ClassCastException and the
        // screen never opens.
        server_user_id = (Long) getIntent().getExtras().get("server_user_id");
        progressBar = (ProgressBar) findViewById(R.id.progress);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Works only after setSupportActionBar above; until then getSupportActionBar has no
        // toolbar to return.
        getSupportActionBar().setTitle(R.string.alertas);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Use 1/8th of the maximum heap, in kilobytes, for this memory cache.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            // For example, a 200x200 ARGB_8888 bitmap is 160000 bytes, which integer division
            // counts as 156 KB against the cache size.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        mRecyclerView = (RecyclerView) findViewById(R.id.alertas_recyclerView);
        mRecyclerView.setHasFixedSize(true);

        // Taps are detected by one gesture listener on the whole list, not per row; the row is
        // resolved from the touch point.
        mRecyclerView.addOnItemTouchListener(
                new RecyclerViewTouchListener(AlertsActivity.this, mRecyclerView, this)
        );

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(llm);

        // The adapter holds this same list instance. The list task refills it in place, so
        // the adapter always reads the current rows.
        list = new ArrayList<AlertsListViewItem>();
        adapter = new AlertsRecyclerViewAdapter(this, list);
        adapter.setmMemoryCache(mMemoryCache);

        mRecyclerView.setAdapter(adapter);

        // The first load starts once the views exist, because the task's onPreExecute writes to
        // toolbar and progressBar on the main thread.
        new AlertsNotificationListTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything adds no menu items; the Up arrow set above
        // still works.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Log.w("MENU ITEM", item.toString());

        // The Up arrow arrives as android.R.id.home because setDisplayHomeAsUpEnabled is on; it
        // closes the screen with the same slide animation as Back.
        if (id == android.R.id.home) {
            finishThisActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back always goes through finish plus the exit animation below.
        finishThisActivity();
    }

    private void finishThisActivity(String from) {
        // overridePendingTransition must run right after finish() to apply to this exit
        // transition.
        finish();

        // Leave animation
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    private void finishThisActivity() {
        finishThisActivity("");
    }

    @Override
    public void onClickListener(View view, int position) {
        // position comes from the touch listener; list is the instance the adapter shows, so the
        // index maps to the tapped row.
        AlertsListViewItem item = list.get(position);
        String url = "";

        Log.w(LOG_TAG, "Url: " + item.getUrl_to_open());

        if (item.getUrl_to_open() != null && !item.getUrl_to_open().equals("")) {
            url = item.getUrl_to_open();

            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            startActivity(browserIntent);
        }

        // Only unviewed rows are reported. The row's type chooses the server path and what happens
        // afterwards: closing the screen or reloading.
        if (!item.isViewed())
            new AlertsNotificationDoneTask(this, list.get(position).getId(), list.get(position).getType()).execute();
    }

    @Override
    public void onLongPressClickListener(View view, int position) {

    }

    /**
     * Rows are built into novaLista on the background thread and copied into list only in
     * onPostExecute, so the adapter never sees a half-filled list.
     */
    private class AlertsNotificationListTask extends AsyncTask<Void, Void, String> {
        /**
         * Stays null until the response parses, which tells onPostExecute to keep the old rows.
         */
        private List<AlertsListViewItem> novaLista;

        @Override
        protected void onPreExecute() {
            // The loading text replaces the title until onPostExecute restores it.
            toolbar.setTitle(getResources().getString(R.string.carregando_aguarde));
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                ModelAlerts alerts = new ModelAlerts();
                alerts.setClient_id(server_user_id);

                String response = alerts.getAlertsList();

                JSONObject jsonObject = new JSONObject(response);

                // The rows are replaced only after the response parses as JSON, so a failure before
                // this point keeps the old rows. A failure inside the loops leaves the rows read
                // so far, because the catch only logs.
                novaLista = new ArrayList<AlertsListViewItem>();

                // Push notifications are added before alerts, so they come first in the list.
                JSONArray jsonArrayPushNotifications = jsonObject.getJSONArray("push_notifications");
                for (int i = 0; i < jsonArrayPushNotifications.length(); i++) {
                    JSONObject jsonObjectPushNotifications = jsonArrayPushNotifications.getJSONObject(i);
                    // Each array element wraps its fields in a PushNotification object.
                    JSONObject jsonObjectPushNotification = jsonObjectPushNotifications.getJSONObject("PushNotification");

                    AlertsListViewItem item = new AlertsListViewItem();

                    item.setId(jsonObjectPushNotification.getLong("id"));
                    item.setDescription(jsonObjectPushNotification.getString("message"));
                    item.setType(jsonObjectPushNotification.getString("type"));
                    item.setCreated(Util.formataData(jsonObjectPushNotification.getString("created")));
                    // org.json's getString turns a JSON null into the text "null", which is mapped
                    // to "" to mean no picture; the same holds for url_toopen below.
                    item.setMedia_url(jsonObjectPushNotification.getString("picture_url").equals("null") ? "" : jsonObjectPushNotification.getString("picture_url"));
                    item.setUrl_to_open(jsonObjectPushNotification.getString("url_toopen").equals("null") ? "" : jsonObjectPushNotification.getString("url_toopen"));
                    item.setViewed(jsonObjectPushNotification.getBoolean("viewed"));

                    novaLista.add(item);
                }

                JSONArray jsonArrayClientsAlerts = jsonObject.getJSONArray("alerts");
                for (int i = 0; i < jsonArrayClientsAlerts.length(); i++) {
                    JSONObject jsonObjectClientsAlerts = jsonArrayClientsAlerts.getJSONObject(i);
                    // Each element carries two objects: ClientsAlert gives the row id and
                    // last_alert, and Alert gives the text.
                    JSONObject jsonObjectClientsAlert = jsonObjectClientsAlerts.getJSONObject("ClientsAlert");
                    JSONObject jsonObjectAlert = jsonObjectClientsAlerts.getJSONObject("Alert");

                    AlertsListViewItem item = new AlertsListViewItem();

                    item.setId(jsonObjectClientsAlert.getLong("id"));
                    item.setDescription(jsonObjectAlert.getString("description"));
                    // Alert rows always start unviewed, so a tap on any of them sends the done
                    // request.
                    item.setViewed(false);

                    if (!jsonObjectClientsAlert.getString("last_alert").equals("null")) {
                        String ultima_verificacao = getResources().getString(R.string.ultima_verificacao_ha);
                        String dia = getResources().getString(R.string.dia_);
                        long qtdDias = Util.quantosDias(jsonObjectClientsAlert.getString("last_alert"));
                        // For example, qtdDias 3 gives the prefix, "3", the day word and "s."; a
                        // count of 1 or 0 gets only ".".
                        item.setUltima_verificacao(ultima_verificacao + qtdDias + dia + (qtdDias > 1 ? "s." : "."));
                    }

                    // The type "alerts" makes AlertsNotificationDoneTask use the clients_alerts
                    // path.
                    item.setType("alerts");

                    novaLista.add(item);
                }
            } catch (Exception ex) {
                Log.e("Erro Alerts", "Erro: " + ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            toolbar.setTitle(R.string.alertas);
            // The rows read are put into list here, on the main thread, as the adapter reads it.
            if (novaLista != null) {
                list.clear();
                list.addAll(novaLista);
            }
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);

            if (list.size() == 0)
                mRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Marks one row viewed on the server, then uses the row type to close the screen or reload the
     * list.
     */
    private class AlertsNotificationDoneTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog pd;
        private Long id;
        private int position;
        private String type;
        private Context context;

        @Override
        protected void onPreExecute() {
            // The indeterminate dialog covers the screen while the request runs and is dismissed
            // in onPostExecute.
            pd = ProgressDialog.show(context, "", getResources().getString(R.string.carregando_aguarde), true);
        }

        /**
         * context shows the dialog and the error toast, so it must be an activity context.
         */
        public AlertsNotificationDoneTask(Context context, Long id, String type) {
            this.context = context;
            this.id = id;
            this.type = type;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Result rules: "ok" on success, the errors value when the server's message is not
            // "ok", or the raw response text when any step throws.
            String response = "ok";
            String strResponse = "";

            try {
                String str_params_nome[];
                String str_params_valor[];
                String url;

                if (type.equals("alerts")) {
                    // Both branches post a single viewed field set to "1" and differ only in model
                    // name and path. For example, an alert with id 42 goes to
                    // "/clients_alerts/edit2/42".
                    str_params_nome = new String[]{"data[ClientsAlert][viewed]"};
                    str_params_valor = new String[]{"1"};
                    url = "/clients_alerts/edit2/";
                } else {
                    str_params_nome = new String[]{"data[PushNotification][viewed]"};
                    str_params_valor = new String[]{"1"};
                    url = "/push_notifications/edit2/";
                }

                // The two arrays are parallel: the name at index i pairs with the value at index
                // i.
                strResponse = Config.downloadUrl(url + id, str_params_nome, str_params_valor);

                JSONObject jsonObject = new JSONObject(strResponse);

                if (!jsonObject.getString("message").equals("ok"))
                    response = jsonObject.getString("errors");
            } catch (Exception ex) {
                // The raw text is passed on so onPostExecute can try to read it as an error
                // object; it is "" if the request itself threw.
                response = strResponse;
                Log.e("Erro Alerts", "Erro: " + ex.getMessage());
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.dismiss();

            // agendamento, revisao and pesquisa rows all close the activity. Every other type
            // reloads the list so the viewed highlight is redrawn.
            if (result.equals("ok")) {
                if (type.equals("agendamento") || type.equals("revisao"))
                    finishThisActivity("agendamento");
                else if (type.equals("pesquisa"))
                    finishThisActivity("pesquisa");
                else
                    new AlertsNotificationListTask().execute();
            } else {
                try {
                    // A non-ok result is read as an object of messages whose values are joined
                    // with spaces, e.g. {"a":"x","b":"y"} gives "x y ". Non-JSON text only logs
                    // and shows no toast.
                    JSONObject jsonObject = new JSONObject(result);

                    Iterator<String> keys = jsonObject.keys();

                    String msg = "";

                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonObject.getString(key);

                        msg = msg + value + " ";
                    }

                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Log.e("ERRO: ", " " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Feeds touches to a GestureDetector and reports taps and long presses with the position of
     * the child view under the finger.
     */
    private static class RecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {
        private Context mContext;
        private GestureDetector mGestureDetector;
        private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;

        public RecyclerViewTouchListener(Context context, final RecyclerView recyclerView, RecyclerViewOnClickListenerHack recyclerViewOnClickListenerHack) {
            mContext = context;
            mRecyclerViewOnClickListenerHack = recyclerViewOnClickListenerHack;
            mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    super.onLongPress(e);
                    // findChildViewUnder gives null over empty space, so presses there are
                    // ignored.
                    View cv = recyclerView.findChildViewUnder(e.getX(), e.getY());

                    if (cv != null && mRecyclerViewOnClickListenerHack != null) {
                        mRecyclerViewOnClickListenerHack.onLongPressClickListener(cv, recyclerView.getChildPosition(cv));
                    }
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    View cv = recyclerView.findChildViewUnder(e.getX(), e.getY());

                    if (cv != null && mRecyclerViewOnClickListenerHack != null) {
                        mRecyclerViewOnClickListenerHack.onClickListener(cv, recyclerView.getChildPosition(cv));
                    }

                    // Returning true tells the detector the tap was handled.
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Each event reaches the detector, but false is returned, so the RecyclerView keeps
            // scrolling and rows still get their touches.
            mGestureDetector.onTouchEvent(e);
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }
}
