/*
 * Shows a feed of posts that are fetched for each configured screen name from a timeline endpoint
 * and kept in a local SQLite "tweets" table. It also shows a notification count in the action bar
 * and a first-run guided tour. On creation, a background task checks that a company is stored
 * (opening a picker if not), refreshes screen names and brands, and then starts the download and
 * the tour check. The download task gets a bearer token, inserts posts newer than each name's
 * stored id, and rebuilds feedlist on the main thread from the newest stored rows. feedlist,
 * since_id, mNotifCount and destroyed are shared between these tasks and the views.
 */
package com.br.belreren;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.br.belreren.adapter.TourPagerAdapter;
import com.br.belreren.helper.TourHelper;
import com.br.belreren.main_app.R;
import com.nhaarman.supertooltips.ToolTipView;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both listener interfaces drive the tour: the Next button calls onNextClick(false), and a swipe
 * to page 1 reaches onNextClick(true) through onPageSelected.
 */
public class DetailFragment extends Fragment implements TourPagerAdapter.TourClickListener, ViewPager.OnPageChangeListener {
    /**
     * Backing list of feedAdapter. readTwitterFromDb refills this same object in place, so the
     * adapter keeps a valid reference, and notifyDataSetChanged must follow each refill.
     */
    private List<HomeFeedListViewItem> feedlist;
    /**
     * Request code for the company picker; onActivityResult matches on it.
     */
    static final int SELECT_EMPRESA = 3;

    private TourPagerAdapter tourPagerAdapter;
    private ViewPager viewPager;
    private ToolTipView myToolTipView;

    private ProgressBar progressBar;
    private TextView txtInvisible;

    /**
     * Set in onDestroy so that running tasks skip their network work and UI updates once the
     * fragment is gone.
     */
    private Boolean destroyed = false;

    private TextView notifCountTextView;
    private TextView lblNenhumaNoticia;
    /**
     * Static, so every instance of this fragment shares it. It is set in onCreate and passed to
     * the server calls and to the activities this fragment opens.
     */
    public static Long server_user_id;
    /**
     * Written on a background thread by AlertsNotificationCountTask and read on the main thread
     * when the menu is built; 0 keeps the badge hidden there.
     */
    int mNotifCount = 0;
    /**
     * Newest post id. It is reset to 0 in onCreateView, set by readTwitterFromDb to the highest
     * stored id, and overwritten per screen name in getTwitterStream.
     */
    private Long since_id;
    /**
     * Bitmap cache handed to feedAdapter, sized in kilobytes.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    private ListView homeFeedListView;
    private HomeFeedListViewAdapter feedAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private static String LOG_TAG = "DETAIL";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        destroyed = false;
        // Long.parseLong throws if the stored id is not a decimal number, which would abort
        // onCreate.
        server_user_id = Long.parseLong(Config.getServerUserId(getActivity()));
        // Starts the startup chain: company check, screen-name refresh, then the download and the
        // tour check in its onPostExecute.
        PopulateTwitterScreenNamesTask populateTwitterScreenNamesTask = new PopulateTwitterScreenNamesTask();
        populateTwitterScreenNamesTask.execute();

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        // Worked example: with a 256 MB heap, maxMemory is 262144 KB, so the cache holds up to
        // 32768 KB. sizeOf also returns KB, so both sides use the same unit.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending AsyncTasks read this flag in doInBackground and onPostExecute to bail out.
        destroyed = true;
        ModelTwitter modelTwitter = new ModelTwitter();
        modelTwitter.setContext(getActivity());
        modelTwitter.shrink();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, so the badge is refreshed whenever the user returns, for example
        // after reading alerts.
        new AlertsNotificationCountTask().execute();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_detail, menu);
        final MenuItem notificationMenuItem = menu.findItem(R.id.action_detail_new);
        MenuItemCompat.setActionView(notificationMenuItem, R.layout.feed_update_count);
        final View view = MenuItemCompat.getActionView(notificationMenuItem);

        // The badge TextView is looked up only once and kept. AlertsNotificationCountTask writes
        // to it later and returns early while it is still null, that is, before the menu exists.
        if (notifCountTextView == null){
            notifCountTextView = (TextView) view.findViewById(R.id.textOne);
        }
        notifCountTextView.setText(String.valueOf(mNotifCount));
        // A nonzero count stays visible. Showing it after a later fetch is done by
        // AlertsNotificationCountTask.
        if (mNotifCount == 0){
            notifCountTextView.setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.action_detail_new) {
                    //Chama tela
                    Intent alertsIntent = new Intent(getActivity(), AlertsActivity.class);
                    alertsIntent.putExtra("server_user_id", server_user_id);
                    startActivity(alertsIntent);
                    // Called right after startActivity, as overridePendingTransition requires, so
                    // the alerts screen slides in from the right.
                    getActivity().overridePendingTransition(R.anim.right_slide_in,R.anim.left_slide_out);
                }
            };
        });

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.menu_detail_fragment, container,false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        // Each new view starts with no known newest id; readTwitterFromDb sets the real value from
        // the table.
        since_id = 0L;

        //ListView feed
        homeFeedListView = (ListView) rootView.findViewById(R.id.homeFeedListView);
        mSwipeRefreshLayout =
                (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);

        // A fresh list and adapter are made per view; the adapter holds this same list object,
        // which readTwitterFromDb later fills.
        feedlist = new ArrayList<>();
        feedAdapter = new HomeFeedListViewAdapter(getActivity(), feedlist, this);
        feedAdapter.setmMemoryCache(mMemoryCache);
        homeFeedListView.setAdapter(feedAdapter);

        // A pull-to-refresh starts a download. DownloadTwitterTask sees isRefreshing() as true, so
        // it skips its progress dialog and stops the spinner when it finishes.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        DownloadTwitterTask downloadTwitterTask = new DownloadTwitterTask();
                        downloadTwitterTask.execute();
                    }
                }
        );

        homeFeedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //Abre link do twitter se houver
                HomeFeedListViewItem item = feedlist.get(i);
                // Only the first link found in the post text is opened; a post without links does
                // nothing on tap.
                String[] myLinks = Util.extractLinks(item.getHome_feed_content_textView());
                if (myLinks.length == 0){
                    return;
                }
                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                linkIntent.setData(Uri.parse(myLinks[0]));
                startActivity(linkIntent);
            }
        });


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These views are looked up here, after onCreateView. DownloadTwitterTask.onPreExecute
        // uses lblNenhumaNoticia to hide the "no news" label.
        lblNenhumaNoticia = (TextView) view.findViewById(R.id.lblNenhumaNoticia);
        txtInvisible = (TextView) view.findViewById(R.id.txtInvisible);
    }

    //Classes Utilitarias
    private class VerificaExibeTourTask extends AsyncTask<Void,Void,Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Asks the server whether the "main_feed" tour should be shown. Any exception
                // becomes null, which onPostExecute treats as "do not show".
                return ModelClient.exibeTelaTour(server_user_id, "main_feed");
            } catch (Exception e){
                Log.e("Erro","Erro: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean exibeTour) {
            super.onPostExecute(exibeTour);
            // null means the check failed; the tour is not shown then
            if (Boolean.TRUE.equals(exibeTour)){
                iniciaTour();
            }

        }
    }

    /**
     * Shows the progress bar and does no background work. It then fills the list from the database
     * and starts a download only if the list is still empty.
     */
    private class PopulateTwitterFeedTask extends AsyncTask<Void,Void,String> {

        public PopulateTwitterFeedTask(){
        }

        @Override
        protected String doInBackground(Void... voids) {
                return null;
        }

        @Override
        protected void onPreExecute () {
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPostExecute(String s){
            super.onPostExecute(s);
            readTwitterFromDb();
            feedAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            // readTwitterFromDb leaves the list untouched when the table has no rows, so this is
            // zero only when nothing was loaded before either.
            if (feedlist.size() == 0) {
                DownloadTwitterTask downloadTwitterTask = new DownloadTwitterTask();
                downloadTwitterTask.execute();
            }
        }
    }

    private class PopulateTwitterScreenNamesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // With no stored company, the picker opens and this run skips the refresh.
            // onPostExecute still starts the download and the tour check, and onActivityResult
            // later starts a new run.
            if (!verificaEmpresaArmazenada()){
               return null;
            }
            ModelTwitter modelTwitter = new ModelTwitter();
            modelTwitter.setContext(getActivity());
            // Copies the stored company id onto the model before the screen-name refresh.
            modelTwitter.ultimaEmpresaIdSelecionada = Config.getPreferencesString(Config.ULTIMA_COMPANYID_SELECIONADA, getActivity());
            modelTwitter.getTwitterScreenNames(true);

            //Atualiza Lista de Marcas
            ModelMarcas modelMarcas = new ModelMarcas();
            modelMarcas.setContext(getActivity());
            modelMarcas.hasMarcas();
            return null;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            // The download starts only after the screen-name refresh, because its onPreExecute
            // reads the screen-name list from Config.
            DownloadTwitterTask downloadTwitterTask = new DownloadTwitterTask();
            downloadTwitterTask.execute();
            new VerificaExibeTourTask().execute();
        }

    }

    /**
     * Downloads posts for each stored screen name, writes them into the "tweets" table, and then
     * refreshes the list. It shows either a progress dialog or the swipe spinner, depending on how
     * it was started.
     */
    private class DownloadTwitterTask extends AsyncTask<String, Void, String> {
        final static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
        final static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
        /**
         * Both endpoints come from Config. The timeline query string is appended directly to
         * TwitterStreamURL.
         */
        final String TwitterTokenURL = Config.urlPostsToken;
        final String TwitterStreamURL = Config.urlPostsTimeline;
        /**
         * Created in onPreExecute only when no swipe refresh is running and the fragment is alive.
         */
        private ProgressDialog progressDialog;
        private int countTweets;
        /**
         * Becomes true once any screen name returned posts.
         */
        Boolean updateAdapter = false;
        private String[] screenNames;

        /**
         * Replaced by getBearer() before every timeline request.
         */
        private String bearer = "YOUR_BEARER_TOKEN";
        @Override
        protected void onPreExecute() {
            if (!mSwipeRefreshLayout.isRefreshing() && !destroyed){
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.carregando_aguarde), true);
            }
            // Screen names are stored as one ";"-separated string, for example "a;b" gives two
            // names. An empty string still gives one empty element, so the length is never zero.
            screenNames =  Config.getTwitterScreenNames(getActivity()).split(";");
            lblNenhumaNoticia.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... urls) {
            if (destroyed) {
                return null;
            }
            //Obtem o Stream e atualiza base de dados;
            countTweets = Math.round(100/screenNames.length);
            for (int i=0; i< screenNames.length; i++){
                String twitterStream = getTwitterStream(screenNames[i]);
                // "[]" means no new posts, and "nada" is getTwitterStream's failure marker; both
                // are skipped without touching the database.
                if (!twitterStream.trim().equals("[]") && !twitterStream.equals("nada")){
                    updateAdapter = true;
                    processTwitterJSONArray(twitterStream);
                }
            }
            return "ok";

        }

        @Override
        protected void onPostExecute(String result) {
            if (destroyed) {
                return;
            }
            // Ends whichever indicator onPreExecute chose: the swipe spinner or the progress
            // dialog.
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            } else {
                progressDialog.dismiss();
            }
            // Rebuilds feedlist from the database, so the list shows all stored tweets, not just
            // the ones fetched now. It runs here, on the main thread, as the list's adapter reads it.
            readTwitterFromDb();
            feedAdapter.notifyDataSetChanged();
            // The label was hidden in onPreExecute and is shown again only when the rebuilt list
            // is empty.
            if (feedlist.size() == 0) {
                lblNenhumaNoticia.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Builds "count=N&screen_name=name[&since_id=id]" and lowercases it. For example, 50,
         * "Foo" and id 123 give "count=50&screen_name=foo&since_id=123". It returns the raw
         * response body, or "nada" on any failure.
         */
        private String getTwitterStream(String screenName) {
            String results = "";
            try {
                String twitterParam = "count="+ String.valueOf(countTweets) +"&screen_name=";
                bearer = getBearer();
                //Obtem id Mais recente salvo no banco
                ModelTwitter modelTwitter = new ModelTwitter();
                modelTwitter.setContext(getActivity());
                // Looks up the newest stored id for this name. This also overwrites the shared
                // since_id field.
                since_id = modelTwitter.getSinceId(screenName.toLowerCase());
                // 0 means nothing is stored for this name yet, so the request has no since_id and
                // returns the most recent posts.
                if (since_id != 0){
                    screenName = screenName + "&since_id=" + String.valueOf(since_id);
                }
                String stringURL = TwitterStreamURL + twitterParam + screenName.toLowerCase();
                URL url = new URL(stringURL);
                HttpURLConnection httpConnection =(HttpURLConnection) url.openConnection();
                httpConnection.setRequestProperty("Authorization","Bearer " + bearer);
                httpConnection.setRequestProperty("Content-Type","application/json");
                httpConnection.setRequestMethod("GET");
                // Lines are joined without separators, which does not change how a JSON body
                // parses.
                Scanner inStream = new Scanner(httpConnection.getInputStream());
                while(inStream.hasNextLine())
                    results += inStream.nextLine();
            } catch (Exception e) {
                // HttpURLConnection.getInputStream throws for 4xx/5xx responses as well as for
                // network errors, so all of these end up as "nada".
                results = "nada";
                Log.e("ERRO:", "Erro: " + e.getMessage());
            }
            return results;
        }


        /**
         * Returns the token cached in preferences. If none is cached, it runs an OAuth 2
         * client-credentials request and caches the result. An empty return means no token was
         * obtained, and the next call tries again.
         */
        private String getBearer(){
            String bearerToken = Config.getBearer(getActivity());
            if (bearerToken.isEmpty()) {
                String results = "";
                try {
                    // The key and secret are each URL-encoded, joined by ":", and Base64-encoded
                    // without line breaks for the Basic authorization header.
                    String authorizationString = Base64.encodeToString
                            ((URLEncoder.encode(CONSUMER_KEY, "UTF-8") + ":" + URLEncoder.encode(CONSUMER_SECRET, "UTF-8")).getBytes(), Base64.NO_WRAP);
                    URL TwitterURL = new URL(TwitterTokenURL);
                    HttpURLConnection httpConnection = (HttpURLConnection) TwitterURL.openConnection();
                    httpConnection.setRequestProperty("Authorization", "Basic " + authorizationString);
                    httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setDoOutput(true);
                    PrintWriter printWriter = new PrintWriter(httpConnection.getOutputStream());
                    printWriter.print("grant_type=client_credentials");
                    printWriter.close();
                    Scanner inStream = new Scanner(httpConnection.getInputStream());
                    while (inStream.hasNextLine())
                        results += inStream.nextLine();
                    JSONObject jsonObject = new JSONObject(results);
                    String tokenType = jsonObject.getString("token_type");
                    // The token is saved only when the response declares token_type "bearer"; any
                    // other type leaves bearerToken empty.
                    if (tokenType.equals("bearer")){
                        bearerToken = jsonObject.getString("access_token");
                        HashMap<String, String> paramsMap = new HashMap<>();
                        paramsMap.put("bearer", bearerToken);
                        Config.savePreferences(paramsMap, getActivity());
                    }
                } catch (Exception e) {
                    Log.e("ERRO:", e.getMessage());
                }
            }
            return bearerToken;
        }
    }

    //CLASSES TASKS
    private class TourViewedTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Tells the server that the "main_feed" tour was seen, so a later
                // VerificaExibeTourTask check can report it as done.
                ModelClient.telaTourVista(server_user_id, "main_feed");
                return "ok";
            } catch (Exception e){
                Log.e("Erro","Erro: " + e.getMessage());
                return null;
            }
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    private class AlertsNotificationCountTask extends AsyncTask<Void,Void,String> {
        @Override
        protected String doInBackground(Void... voids) {
            try {
                ModelAlerts modelAlerts = new ModelAlerts();
                modelAlerts.setClient_id(server_user_id);
                // The response is expected to be a nested array such as [[{"alert":n}]]; only the
                // first inner object is read.
                String alertsJson = modelAlerts.getAlertsQuantity();
                JSONArray jsonArray = new JSONArray(alertsJson);
                JSONArray jsonArrayInner = jsonArray.getJSONArray(0);
                JSONObject alertObj = jsonArrayInner.getJSONObject(0);
                // Any parse or network error is only logged and leaves mNotifCount at its previous
                // value.
                mNotifCount = alertObj.getInt("alert");
            } catch (Exception e){
                Log.e("Erro Alerts","Erro: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Only a nonzero count touches the badge; the zero case is hidden in
            // onCreateOptionsMenu.
            if (mNotifCount != 0) {
                if (notifCountTextView == null){
                    return;
                }
                notifCountTextView.setText(String.valueOf(mNotifCount));
                notifCountTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    //PRIVATE METHODS
    private void readTwitterFromDb(){
        SQLiteDatabase db = null;
        try {
            db = new MyAppDbHelper(getActivity()).getReadableDatabase();

            String[] projection = {
                    "_id",
                    "tweet_id",
                    "screen_name",
                    "user_name",
                    "created_at",
                    "content",
                    "profile_image_url",
                    "media_url",
            };

            // Newest first and at most 300 rows, so the list shows the 300 highest tweet_ids
            // across all screen names.
            String sortOrder =
                    "tweet_id DESC";
            String limit = "300";

            Cursor cursor = db.query(
                    "tweets",   // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    null,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    sortOrder,               // The sort order
                    limit
            );

            cursor.moveToFirst();
            // moveToFirst on an empty cursor returns false; the count check keeps the do-while
            // from reading a row that does not exist.
            if (cursor.getCount() > 0) {
                // The list is cleared only when rows exist, so an empty or failed read keeps what
                // was shown before.
                feedlist.clear();
                Boolean marcarSince = true;
                do {
                    HomeFeedListViewItem item = new HomeFeedListViewItem();
                    Long tweetId = cursor.getLong(cursor.getColumnIndex("tweet_id"));
                    // The first row has the highest tweet_id because of the DESC order, so
                    // since_id becomes the newest stored id overall.
                    if (marcarSince) {
                        since_id = tweetId;
                        marcarSince = false;
                    }
                    String userName = cursor.getString(cursor.getColumnIndex("user_name"));
                    String created = cursor.getString(cursor.getColumnIndex("created_at"));
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    String profileImage = cursor.getString(cursor.getColumnIndex("profile_image_url"));
                    String mediaUrl = "";
                    // A NULL media_url is read as "", the same value processTwitterJSONArray
                    // stores when a post has no media.
                    mediaUrl = cursor.isNull(cursor.getColumnIndex("media_url")) ? "" : cursor.getString(cursor.getColumnIndex("media_url"));
                    item.setId(tweetId);
                    item.setHome_feed_profile_imageView(profileImage);
                    item.setHome_feed_profile_name_textView(userName);
                    item.setHome_feed_created_textView(created);
                    item.setHome_feed_content_textView(content);
                    item.setHome_feed_media_imageView(mediaUrl);
                    feedlist.add(item);
                } while (cursor.moveToNext());
            } else {
                Log.e("Nenhum registro ?:","nada");
            }
            cursor.close();
        } catch (Exception e){
            Log.e("Erro","Erro ao ler Twitter from DB: "+ e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * Parses one timeline response and inserts one row per post into "tweets". There is no
     * transaction, so rows inserted before a parse error stay in the table.
     */
    private void processTwitterJSONArray(String twitterString){
        MyAppDbHelper myAppDbHelper = new MyAppDbHelper(getActivity());
        SQLiteDatabase db = null;
        try {
            db = myAppDbHelper.getWritableDatabase();
            JSONArray twitterJsonArray = new JSONArray(twitterString);
            // One ContentValues is reused and cleared for each post, so no column carries over
            // from the previous post.
            ContentValues contentValues = new ContentValues();

            //Iterando cada tweet do array
            for (int i = 0; i < twitterJsonArray.length(); i++) {
                JSONObject tweet = twitterJsonArray.getJSONObject(i);
                JSONObject userObj = tweet.getJSONObject("user");
                String mediaUrl = "";
                if (tweet.has("entities")){
                    JSONObject entitiesObj = tweet.getJSONObject("entities");
                    if (entitiesObj.has("media")){
                        JSONArray mediaArr = entitiesObj.getJSONArray("media");
                        // Only the first media entry's URL is kept.
                        JSONObject mediaObj = mediaArr.getJSONObject(0);
                        mediaUrl = mediaObj.getString("media_url");
                    }
                }
                // Create a new map of values, where column names are the keys
                contentValues.clear();
                contentValues.put("tweet_id", tweet.getLong("id"));
                contentValues.put("screen_name", userObj.getString("screen_name").toLowerCase());
                contentValues.put("user_name", userObj.getString("name"));
                // created_at is stored as display text in the "dd MMM, HH:mm" pattern, so ordering
                // depends on tweet_id, not on this column.
                contentValues.put("created_at",  DateFormat.format("dd MMM, HH:mm", Config.getTwitterDate(tweet.getString("created_at"))).toString());
                contentValues.put("content", tweet.getString("full_text"));
                contentValues.put("profile_image_url", userObj.getString("profile_image_url"));
                contentValues.put("media_url", mediaUrl);

                // Insert the new row
                db.insert("tweets", "NULL", contentValues);
            }
        } catch (Exception e){
            Log.e("Erro","Erro ao converter twitterString: "+ e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns true when a company id is stored. Otherwise it opens the company picker with
     * SELECT_EMPRESA and returns false.
     */
    private boolean verificaEmpresaArmazenada(){
        String companyId = Config.getPreferencesString(Config.ULTIMA_COMPANYID_SELECIONADA, getActivity());
        if (companyId.equals("")) {
            Intent intent = new Intent(getActivity(), EmpresasActivity.class);
            intent.putExtra("server_user_id", server_user_id);
            intent.putExtra("title", getString(R.string.qual_sua_empresa_preferida));
            startActivityForResult(intent, SELECT_EMPRESA);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so a cancelled picker also re-runs the task, which opens the
        // picker again while no company is stored.
        if (requestCode == SELECT_EMPRESA){
            PopulateTwitterScreenNamesTask populateTwitterScreenNamesTask = new PopulateTwitterScreenNamesTask();
            populateTwitterScreenNamesTask.execute();
        }
    }

    /**
     * Builds a two-page tour: a welcome page and an empty page that hosts the tooltips. It
     * attaches the pages to a ViewPager found in the activity's layout, not this fragment's.
     */
    private void iniciaTour(){
        String firstUserName = Config.getUserFirstName(getActivity());
        String bemVindo = getString(R.string.bem_vindo_username, firstUserName);
        String whatTour =  getString(R.string.este_e_o_app_tour, getString(R.string.app_name));
        List<String[]> tours = new ArrayList<String[]>();
        tours.add(new String[] {whatTour, bemVindo});
        tours.add(new String[] {"",""});

        tourPagerAdapter = new TourPagerAdapter(getActivity(), tours);
        tourPagerAdapter.setmListener(this);
        viewPager = (ViewPager) getActivity().findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(tourPagerAdapter);
        // Resets the step counter so that onNextClick starts at step 1.
        currentTourIndex = 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks every menu item as handled here.
        return true;
    }

    /**
     * Tour step: 0 is the welcome page, 1 the feed tooltip, 2 the notification tooltip, and above
     * 2 the tour is finished.
     */
    private int currentTourIndex;

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Going back to page 0 removes the tooltip and resets the step to 0, so reaching page 1
        // again replays step 1.
        switch (i){
            case 0:
                if (myToolTipView != null) {
                    myToolTipView.remove();
                }
                TourHelper.changeViewPagerButtonText(viewPager, 0, getString(R.string.proximo));
                currentTourIndex = 0;
                break;
            case 1:
                // Guard for the Next-button path. onNextClick(false) raises the step to 1 and then
                // calls setCurrentItem(1), which fires this with i == 1, so returning here stops a
                // second advance.
                if (i == currentTourIndex) {
                    return;
                }
                onNextClick(true);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onNextClick(Boolean swipe) {
        // Trace: the first Next or swipe gives 1 (feed tooltip on txtInvisible), the next Next
        // gives 2 (tooltip on the notification badge), and one more gives 3, which removes the
        // tooltip, detaches the pages and reports the tour as seen.
        currentTourIndex++;
        if (currentTourIndex == 1){
            //verifica se é um click no botao Next, se for, exibe a tela do tour
            if (!swipe) {
                viewPager.setCurrentItem(1, true);
            }
            if (myToolTipView != null) {
                myToolTipView.remove();
            }
            TourHelper.changeViewPagerButtonText(viewPager, 1, getString(R.string.proximo));
            String info = getString(R.string.acompanhe_aqui_as_ultimas_noticias_da_concessionaria);
            myToolTipView = TourHelper.showPopupDialogForItem(getActivity(), info, txtInvisible);
        }
        if (currentTourIndex == 2) {
            myToolTipView.remove();
            TourHelper.changeViewPagerButtonText(viewPager, 1, getString(R.string.ok_entendi));
            String info = getString(R.string.veja_aqui_suas_notificacoes);
            myToolTipView = TourHelper.showPopupDialogForItem(getActivity(), info, notifCountTextView);
        }
        if (currentTourIndex > 2){
            myToolTipView.remove();
            // A null adapter removes the tour pages from the ViewPager.
            viewPager.setAdapter(null);
            //POST update tour status
            new TourViewedTask().execute();
        }
    }
}
