/*
 * Shows the revisions stored on the server for one vehicle that the user picks in a spinner, and
 * runs a one-time, two-step tour over that screen. onCreateView fills the spinner from the local
 * "cars" table, keeping each car's label and server id at the same index in two parallel lists.
 * Picking a car starts EventsFromServerTask, which downloads that car's revisions in the
 * background and then refills, on the main thread, the list that the list view's adapter reads. On
 * each resume, VerificaExibeTourTask asks the server whether to show the tour. The pager callbacks
 * and onNextClick then step through the tour through currentTourIndex, and TourViewedTask reports
 * the tour as seen once it ends.
 */
package com.br.belreren;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.br.belreren.adapter.TourPagerAdapter;
import com.br.belreren.helper.TourHelper;
import com.br.belreren.main_app.R;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tour pager's next button calls onNextClick, and its page changes call onPageSelected, so the
 * two together advance the tour.
 */
public class RevisoesFragment extends Fragment implements TourPagerAdapter.TourClickListener, ViewPager.OnPageChangeListener{
    /**
     * The adapter holds this same instance, so the task's results are copied into it rather than
     * assigned to the field.
     */
    private List<RevisoesListViewItem> list;
    private RevisoesListViewAdapter adapter;
    ListView mListView;
    Spinner placa_spinner;
    /**
     * Labels and server ids are parallel, and index i in both lists describes the same car. When
     * there are no cars, this list holds one placeholder label while idsSpinner stays empty.
     */
    List<String> listSpinner;
    List<Long> idsSpinner;

    private ViewPager viewPager;
    private TourPagerAdapter tourPagerAdapter;
    /**
     * 0 means the first tour page, 1 means the tooltip over the spinner is showing, and anything
     * above 1 means the tour has finished.
     */
    private int currentTourIndex;
    private ToolTipView myToolTipView;

    /**
     * Set in onViewCreated and read by both tour tasks, so those tasks rely on the view having
     * been created first.
     */
    private Long serverUserId;

    public RevisoesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_revisoes, container, false);

        listSpinner = new ArrayList<String>();
        idsSpinner = new ArrayList<Long>();
        placa_spinner = (Spinner) rootView.findViewById(R.id.placa_spinner);

        // Filled before the adapter is built, so the spinner shows the cars at once.
        populateListSpinner();

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.revisoes_spinner_item, listSpinner);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        placa_spinner.setAdapter(spinnerArrayAdapter);

        placa_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // An empty id list means the only row is the "no vehicle" placeholder. With that
                // one row at position 0, idsSpinner.get(0) would throw, so nothing is loaded.
                if(idsSpinner.size() == 0){
                    return;
                } else{
                    // Sends the car's server id, not its local _id, because the server query
                    // filters on it.
                    new EventsFromServerTask(getActivity(), idsSpinner.get(position)).execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        mListView = (ListView) rootView.findViewById(R.id.revisoes_ListView);

        list = new ArrayList<RevisoesListViewItem>();

        adapter = new RevisoesListViewAdapter(getActivity(), list);
        mListView.setAdapter(adapter);

        // Keeps the list from taking focus away from the spinner.
        mListView.setFocusable(false);

        return rootView;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Long.parseLong throws NumberFormatException if the stored id is not a decimal number.
        serverUserId = Long.parseLong(Config.getServerUserId(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tour starts only when the server returns true, and a failed check counts as no tour.
        new VerificaExibeTourTask().execute();
    }

    /**
     * Rebuilds both spinner lists from every row of "cars", newest first by "created". A null
     * model becomes an empty string, so a car with plate ABC1234 and no model is shown as "ABC1234
     * " with a trailing space.
     */
    void populateListSpinner() {
        listSpinner.clear();
        idsSpinner.clear();

        MyAppDbHelper dbHelper = new MyAppDbHelper(getActivity());
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        Cursor cursor = database.query("cars", new String[]{"license_plate", "_id",
                "server_id", "model"}, null, null, null, null, "created DESC");
        cursor.moveToFirst();

        if(cursor != null && cursor.getCount() > 0){
            do {
                String license_plate = cursor.getString(cursor.getColumnIndex("license_plate"));
                String strModel = "";
                if(cursor.isNull(cursor.getColumnIndex("model"))){
                    strModel = "";
                } else{
                    strModel = cursor.getString(cursor.getColumnIndex("model"));
                }
                Long idLocal = cursor.getLong(cursor.getColumnIndex("_id"));
                Long idServer = cursor.getLong(cursor.getColumnIndex("server_id"));

                listSpinner.add(license_plate + " " + strModel);
                // Added together with the label so the indices stay paired.
                idsSpinner.add(idServer);

            }while (cursor.moveToNext());
        }
        else{
            Log.e("Nenhum registro ?:","nada");
            // Only a label is added here, with no id, which is what the size check in
            // onItemSelected relies on.
            listSpinner.add(getString(R.string.nenhum_veiculo));
        }
        cursor.close();
        database.close();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Swiping back to page 0 removes the tooltip and resets the button text and the index to 0.
     * Swiping to page 1 counts as a next click, and passing true stops onNextClick from moving the
     * pager again.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                if(myToolTipView != null){
                    myToolTipView.remove();
                }
                TourHelper.changeViewPagerButtonText(viewPager, 0, getString(R.string.proximo));
                currentTourIndex = 0;
                return;
            case 1:
                // When onNextClick moves to page 1, it has already raised the index to 1 before
                // calling setCurrentItem. The resulting callback lands here and returns, so the
                // step does not run twice.
                if(position == currentTourIndex){
                    return;
                }
                onNextClick(true);
                return;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onNextClick(Boolean alreadyOnPage) {
        //tooltip
        currentTourIndex++;
        if(currentTourIndex == 1){
            if(!alreadyOnPage) {
                viewPager.setCurrentItem(1, true);
            }

            if(myToolTipView != null){
                myToolTipView.remove();
            }
            TourHelper.changeViewPagerButtonText(viewPager, 1, getString(R.string.ok_entendi));

            myToolTipView = TourHelper.showPopupDialogForItem(getActivity(), getString(R.string.escolha_o_veiculo_para_consultar_as_revisoes), placa_spinner);
        }
        //se já mostrou todas
        if(currentTourIndex > 1){
            myToolTipView.remove();
            viewPager.setAdapter(null);

            new TourViewedTask().execute();
        }
    }

    /**
     * Builds two pages, the first from the string array and the second from a blank pair. The
     * pager is looked up in the activity's layout, not this fragment's view.
     */
    private void iniciaTour(){
        List<String[]> list = new ArrayList<String[]>();
        list.add(getResources().getStringArray(R.array.revisoes_tour_array));
        list.add(new String[]{"",""});

        tourPagerAdapter = new TourPagerAdapter(getActivity(), list);
        tourPagerAdapter.setmListener(this);

        viewPager = (ViewPager) getActivity().findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(tourPagerAdapter);

        currentTourIndex = 0;
    }

    /**
     * Shows a blocking progress dialog, then posts the user id and car id, and parses the reply as
     * a JSON array whose elements each hold a "Revision" object. doInBackground returns "ok" on
     * success or an error text, and onPostExecute branches on that value.
     */
    private class EventsFromServerTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private Long id;
        private ProgressDialog progressDialog;
        /**
         * Filled only in doInBackground and read only in onPostExecute, so the shared list never
         * changes off the main thread.
         */
        private List<RevisoesListViewItem> novaLista = new ArrayList<RevisoesListViewItem>();

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde), true);
        }

        public EventsFromServerTask(Context context, Long id) {
            this.context = context;
            this.id = id;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Parameter names match the values below by index.
                String[] par_name = new String[]{"data[Revision][client_id]", "data[Revision][car_id]"};
                String[] val = new String[]{Config.getServerUserId(context),String.valueOf(id)};
                Log.w("USER ID", String.valueOf(Config.getServerUserId(context)));
                final String response = Config.downloadUrl("/events/retornaListaRevisoes", par_name, val);
                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    JSONObject event = obj.getJSONObject("Revision");

                    RevisoesListViewItem item = new RevisoesListViewItem();
                    item.setId(event.getLong("id"));
                    item.setDescription(event.getString("tipo_evento"));

                    String dateToDisplay = "";
                    // A JSON null read with getString comes back as the text "null", so a revision
                    // with no completion date shows its status text instead.
                    if(!"null".equals(event.getString("data_conclusao"))){
                        dateToDisplay = Util.formataData(event.getString("data_conclusao"));
                    } else{
                        dateToDisplay = event.getString("status");
                    }

                    item.setDate(dateToDisplay);
                    // The rows of this list show only the date and description, so these fields
                    // are filled with placeholder values.
                    item.setRating(-1f);
                    item.setLicense_plate("");

                    novaLista.add(item);
                }

                return "ok";
            } catch (Exception e) {
                Log.e("Erro Alerts", "Erro: " + e.getMessage());
                // Any exception, from the network or from JSON parsing, ends the task with text
                // that is not "ok".
                return "Erro: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            // Dismissed before branching, so the dialog closes on both success and failure.
            progressDialog.dismiss();
            if (result.equals("ok")) {
                // The adapter holds this same list, so it is refilled in place rather than
                // replaced, here on the main thread as the list view reads it.
                list.clear();
                list.addAll(novaLista);
                adapter.notifyDataSetChanged();

                // An empty result hides the list view instead of showing an empty list.
                if(list.size() == 0){
                    mListView.setVisibility(View.GONE);
                }
                else{
                    mListView.setVisibility(View.VISIBLE);
                }
            } else {
                // On failure the list is hidden, and the result is parsed as a JSON object whose
                // values are joined with spaces into a long toast. If that parsing throws, the
                // error is only logged and no toast appears.
                try {
                    mListView.setVisibility(View.GONE);

                    JSONObject jResult = new JSONObject(result);
                    String str = "";
                    Iterator<String> keys = jResult.keys();
                    while( keys.hasNext() ){
                        String key = keys.next();
                        str = str + jResult.getString(key) + " ";
                    }
                    Toast toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
                    toast.show();
                } catch (Exception e) {
                    Log.e("ERRO: ", " " + e.getMessage());
                }
            }
        }
    }

    /**
     * Tells the server that the "revisoes" tour has been viewed. The result is not used.
     */
    private class TourViewedTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                ModelClient.telaTourVista(serverUserId, "revisoes");
                return "ok";
            } catch (Exception e) {
                Log.e("Erro", "Erro: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Returns null if the server call throws, and onPostExecute treats null the same as false.
     */
    private class VerificaExibeTourTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return ModelClient.exibeTelaTour(serverUserId, "revisoes");
            } catch (Exception e) {
                Log.e("Erro", "Erro: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            if(result != null && result){
                iniciaTour();
            }
        }
    }



}
