package com.br.belreren;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists fuel history per month for the default car. Tapping a row opens that month's details, a
 * long press deletes that month, and the menu deletes everything.
 */
public class AbastecimentoHistoryActivity extends AppCompatActivity implements RecyclerViewOnClickListenerHack {

    private Toolbar toolbar;
    private ProgressBar progressBar;
    private RecyclerView mRecyclerView;
    private AbastecimentoHistoryRecyclerViewAdapter adapter;
    private List<String[]> list;
    private ModelAbastecimento modelAbastecimento;
    private ModelCar modelCar;
    private TextView lblNenhumRegistro;
    private String carId;
    private String clientId;
    /**
     * Read by onCreateOptionsMenu. The history task sets it after each load and then calls
     * invalidateOptionsMenu so the menu is rebuilt.
     */
    private Boolean HIDE_MENU = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abastecimento_history);

        // Initialize the toolbar
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Set the title of this activity
        getSupportActionBar().setTitle(R.string.historico);

        // Button to implement the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Initialize the recycler view
        mRecyclerView = findViewById(R.id.mRecyclerView);

        // Initialize the Progress Bar
        progressBar = findViewById(R.id.progress);

        // Label shown when there is no history
        lblNenhumRegistro = findViewById(R.id.lblNenhumRegistro);

        // Populate model objects
        populateModelObjects();

        // Populate listeners
        populateListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Populate recycler view list
        populateList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // If there is no history, hide the menu (Delete All)
        if (HIDE_MENU)
            return false;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finishThisActivity();
        } else if (itemId == R.id.action_delete) {

            confirmDeleteAll();

        }

        // Home and delete are handled above, but the call still falls through, and super's result
        // is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishThisActivity();
    }

    /**
     * The exit slide runs opposite to the entry slide used in onClickListener.
     */
    private void finishThisActivity() {
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    /**
     * modelCar must already hold the default car, which onCreate loads before the first onResume.
     * toString is called on getServer_id(), so a car without a server id fails here.
     */
    private void populateList() {

        carId = modelCar.getServer_id().toString();
        clientId = Config.getServerUserId(this);

        new AbastecimentoHistoryTask(this, carId, clientId).execute();
    }

    /**
     * Order matters. Each model needs its context before querying, and the car must be loaded
     * before its server id is handed to modelAbastecimento.
     */
    private void populateModelObjects() {

        // Initialize model objects
        modelCar = new ModelCar();
        modelAbastecimento = new ModelAbastecimento();

        modelCar.setContext(this);
        modelCar.getDefaultCar();

        modelAbastecimento.setContext(this);
        modelAbastecimento.setCarId(modelCar.getServer_id());

    }

    /**
     * The adapter keeps this same list instance, and the history task refills it in place.
     * Reassigning list would leave the adapter showing a stale list.
     */
    private void populateListeners() {

        // Makes RecyclerView optimization.
        mRecyclerView.setHasFixedSize(true);

        // Add a click listener to RecyclerView
        mRecyclerView.addOnItemTouchListener(new RecyclerViewTouchListener(this, mRecyclerView, this));

        // Use a linear layout manager
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        // Create the list
        list = new ArrayList<>();

        // Create the adapter and set it to the mRecyclerView
        this.adapter = new AbastecimentoHistoryRecyclerViewAdapter(this, list);
        mRecyclerView.setAdapter(adapter);

    }

    @Override
    public void onClickListener(View view, int position) {

        // Go to the details screen
        Intent intent = new Intent(this, AbastecimentoDetailActivity.class);
        // Row layout: [0] is the month/year label, [1] is the total and [2] is the month key. The
        // same key is sent to the server on delete.
        intent.putExtra("monthYear", list.get(position)[2]);
        startActivity(intent);

        // Add the animation
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);

    }

    @Override
    public void onLongPressClickListener(View view, final int position) {

        // Show a dialog, asking the user if he/she want proceed with the future deletion
        AlertDialog.Builder alertDialog;

        alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        // The confirmation text embeds the row's label ([0]), not the key.
        alertDialog.setMessage(getResources().getString(R.string.deseja_excluir_o_historico_desse_mes, list.get(position)[0]));

        alertDialog.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The row is read again when the user confirms, using the position captured at the
                // long press.
                String monthWithYear = list.get(position)[2];

                new DeleteAbastecimentoTask(AbastecimentoHistoryActivity.this, false, monthWithYear).execute();
            }
        });

        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Does nothing
            }
        });

        alertDialog.show();

    }

    private void confirmDeleteAll() {

        // Show a dialog, asking the user if he/she want proceed with the future deletion
        AlertDialog.Builder alertDialog;

        alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        alertDialog.setMessage(R.string.deseja_excluir_permanentemente_todo_historico);

        alertDialog.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The delete-all endpoint still receives the month key, sent here with an empty
                // value.
                new DeleteAbastecimentoTask(AbastecimentoHistoryActivity.this, true, "").execute();
            }
        });

        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Does nothing
            }
        });

        alertDialog.show();

    }

    /**
     * Watches touches through a GestureDetector only. Since interception always returns false,
     * scrolling and child views still get every event.
     */
    private static class RecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {

        // Hold the context and an instance of this interface
        private Context mContext;
        private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;

        // Detects taps and long presses on the items
        private GestureDetector mGestureDetector;

        public RecyclerViewTouchListener(Context c, final RecyclerView recyclerView, RecyclerViewOnClickListenerHack rvoclh) {

            mContext = c;
            mRecyclerViewOnClickListenerHack = rvoclh;

            mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public void onLongPress(MotionEvent e) {
                    super.onLongPress(e);

                    View cv = recyclerView.findChildViewUnder(e.getX(), e.getY());

                    if (cv != null && mRecyclerViewOnClickListenerHack != null) {
                        // The position is the child's list position and is used directly to index
                        // list.
                        mRecyclerViewOnClickListenerHack.onLongPressClickListener(cv, recyclerView.getChildPosition(cv));
                    }

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {

                    View cv = recyclerView.findChildViewUnder(e.getX(), e.getY());

                    if (cv != null && mRecyclerViewOnClickListenerHack != null) {
                        mRecyclerViewOnClickListenerHack.onClickListener(cv, recyclerView.getChildPosition(cv));
                    }

                    return (true);

                }

            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            mGestureDetector.onTouchEvent(e);

            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            // Does nothing
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            // Does nothing
        }

    }

    /**
     * Deletes on the server first and touches the local store only when the server answers "ok".
     * It returns "ok" only when both deletions succeed, "" otherwise and null on any exception.
     */
    private class DeleteAbastecimentoTask extends AsyncTask<Void, Void, String> {

        private Context context;
        private Boolean all;
        private String monthYear;

        public DeleteAbastecimentoTask(Context c, Boolean all, String monthYear) {
            context = c;
            this.monthYear = monthYear;
            this.all = all;
        }

        @Override
        protected void onPreExecute() {
            toolbar.setTitle(R.string.carregando_aguarde); // Change the title of toolbar
            progressBar.setVisibility(View.VISIBLE); // Display the Progress Bar
        }

        @Override
        protected String doInBackground(Void... params) {

            String jsonString;
            String result = "";

            try {

                String[] keys = {
                        "data[Abastecimento][month]",
                        "data[Abastecimento][client_id]",
                };

                String[] values = {
                        monthYear,
                        clientId
                };

                // Both endpoints get the same keys. all picks the endpoint, and carId goes in the
                // path.
                if (all)
                    jsonString = Config.downloadUrl("/abastecimentos/deleteAllForCarId/" + carId, keys, values);
                else
                    jsonString = Config.downloadUrl("/abastecimentos/deleteAllForMonth/" + carId, keys, values);

                Log.w("DELETE", "Delete: " + jsonString);

                JSONObject jsonObject = new JSONObject(jsonString);

                String message = jsonObject.getString("message");

                // Any other message leaves local rows untouched and yields "", so the user sees
                // the failure toast.
                if (message.equals("ok")) {

                    // Delete from SQLLite
                    boolean success;

                    if (all)
                        success = modelAbastecimento.deleteAllDataForCarId();
                    else
                        success = modelAbastecimento.deleteDataWithMonthYear(monthYear);

                    if (success)
                        result = "ok";

                    // Update the Car efficiency
                    modelCar.setEfficiency(jsonObject.getString("efficiency"));
                    modelCar.update();

                }

                return result;

            } catch (Exception ex) {
                Log.e("ERRO", "Erro ao carregar lista de abastecimentos: " + ex.getMessage());
            }

            return (null);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Change the title of toolbar back to default
            toolbar.setTitle(R.string.details);
            // Hide the Progress Bar
            progressBar.setVisibility(View.GONE);

            if (result != null && result.equals("ok")) {

                Toast.makeText(context, R.string.registros_excluidos, Toast.LENGTH_SHORT).show();

                // Reload the history
                new AbastecimentoHistoryTask(context, carId, clientId).execute();

            } else {
                Toast.makeText(context, R.string.nao_foi_possivel_excluir_os_dados, Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Rebuilds list from the local monthly sums. It downloads from the server only when the local
     * store has nothing, so after delete-all it asks the server again.
     */
    private class AbastecimentoHistoryTask extends AsyncTask<Void, Void, String> {

        private Context context;
        private String carId, clientId;
        private List<String[]> novaLista = new ArrayList<>();

        public AbastecimentoHistoryTask(Context c, String carId, String clientId) {
            context = c;
            this.carId = carId;
            this.clientId = clientId;
        }

        @Override
        protected void onPreExecute() {
            toolbar.setTitle(R.string.carregando_aguarde); // Change the title of toolbar
            progressBar.setVisibility(View.VISIBLE); // Display the Progress Bar
        }

        @Override
        protected String doInBackground(Void... params) {

            try {

                // If this throws, the list shows what was read so far. The error is only logged, and
                // onPostExecute still runs.
                ArrayList<String[]> itens = modelAbastecimento.getSumPerMonthForCarId();

                if (itens.size() == 0) {

                    // Get Abastecimentos from server and save on local SQLite
                    ModelAbastecimento.downloadAndSave(context, carId, clientId);

                    // Reload the history
                    itens = modelAbastecimento.getSumPerMonthForCarId();

                }

                for (String[] item : itens) {
                    novaLista.add(item);
                }

                Log.w("LIST", "Count: " + novaLista.size());

            } catch (Exception ex) {
                Log.e("ERRO", "Erro ao carregar lista de abastecimentos: " + ex.getMessage());
            }

            // The result is always null, and onPostExecute does not use it.
            return (null);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Change the title of toolbar back to default
            toolbar.setTitle(R.string.historico);
            // The rows read are put into list here, on the main thread, as the adapter reads it
            list.clear();
            list.addAll(novaLista);
            // Notify the adapter that the data set has changed
            adapter.notifyDataSetChanged();
            // Hide the Progress Bar
            progressBar.setVisibility(View.GONE);

            // If the list is still empty
            if (list.size() == 0) {

                // Display the empty label
                lblNenhumRegistro.setVisibility(View.VISIBLE);

                // Hide the menu
                HIDE_MENU = true;
                invalidateOptionsMenu();

            } else {

                // Hide the empty label
                lblNenhumRegistro.setVisibility(View.GONE);

                // Show the menu
                HIDE_MENU = false;
                invalidateOptionsMenu();

            }

        }

    }

}
