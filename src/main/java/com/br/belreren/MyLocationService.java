/*
 * Runs as a started service that, once its Google Play Services client connects, receives fused
 * location fixes about every 15 minutes and tests each fix against area definitions (circles,
 * polygons, rectangles) cached as JSON in preferences. For each matching area whose id is not yet
 * recorded, it records the id, shows a notification (optionally with a downloaded picture and a
 * link) and reports the position to the server, each in a background task. onStartCommand starts a
 * thread that rebuilds the client, and the client's onConnected callback then requests the
 * updates. Each fix can also start a refresh of the cached areas when the last refresh is old
 * enough.
 */
package com.br.belreren;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.br.belreren.main_app.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyLocationService extends Service implements LocationListener{

    private static String LOG_TAG = "MYSERVICE";
    /**
     * Client in current use: replaced by listenToLocation on every start command, then read by
     * startLocationUpdates and onDestroy.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Built once on first connection and then reused by every later client, so changes to the
     * interval fields after that first build have no effect.
     */
    private LocationRequest mLocationRequest;

    // Update interval configuration
    private long INTERVAL = 1000 * 60 * 15; // ~ 15 min
    /**
     * 1000 * 60 * 14 = 840000 ms against INTERVAL's 900000 ms, so the fused provider may deliver a
     * fix up to a minute early when other requests produce one.
     */
    private long FASTEST_INTERVAL = 1000 * 60 * 14; // ~ 14 min

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and only works through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(LOG_TAG, "In Service : onCreate()");
    }

    /**
     * Called only from onConnected, because requesting updates needs a connected client; it
     * registers this service as the listener, so fixes arrive in onLocationChanged.
     */
    private void startLocationUpdates() {
        // Create the location request
        if(mLocationRequest == null){
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(INTERVAL);
            mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }

        // Request location updates
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command, including a sticky restart with a null intent, builds and connects
        // a new client on a new thread and replaces mGoogleApiClient, after releasing the old one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.w(LOG_TAG, "On Start Service");
                listenToLocation();
            }
        }).start();
        return START_STICKY;
    }

    private void listenToLocation() {
        // The previous client's updates are removed and it is disconnected before it is replaced.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.disconnect();
        }

        // Create a new Google client
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Log.d(LOG_TAG, "In Service :connected...");
                        // connect() below is asynchronous, so the updates are requested only from
                        // this callback and not right after the connect call.
                        startLocationUpdates();
                    }

                    // Suspension is ignored, and no reconnect is attempted here.
                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })

                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        // A failed connection is only logged, and no updates flow until the next
                        // start command builds another client.
                        Log.d(LOG_TAG, "Connection failed: " + connectionResult.toString());
                    }
                }).build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is dropped without touching the cached areas.
        if(location != null) {
            String latitude, longitude;
            latitude = String.valueOf(location.getLatitude());
            // Coordinates are kept as strings and parsed back to doubles by each area test.
            longitude = String.valueOf(location.getLongitude());

            //verifica se a localização está dentro de alguma area
            try {
                // The cached areas are read before the refresh check, and the download runs in the
                // background, so a refresh started here only affects later fixes.
                String json = Config.getPreferencesString("geoPushes", this);
                this.hasToUpdateGeoPushes();    //faz verificação se é necessário atualizar as coordenadas

                // If the cached text is not a JSON array, this throws and the catch below skips
                // the whole fix; a malformed element likewise aborts every element after it.
                JSONArray data = new JSONArray(json);
                for (int i = 0; i < data.length(); i++) {
                    JSONObject location_json = data.getJSONObject(i).getJSONObject("GeoPush");
                    String picture_url = "";

                    // getString turns a JSON null into the text "null", which is mapped to an
                    // empty string so the notification treats the picture or link as absent.
                    if(!location_json.getString("picture_url").equals("null"))
                        picture_url = location_json.getString("picture_url");

                    String urlToOpen = "";
                    if(!location_json.getString("url_toopen").equals("null"))
                        urlToOpen = location_json.getString("url_toopen");

                    boolean isPointValid = false;

                    // An unknown area_type leaves isPointValid false, so that area never fires.
                    if(location_json.getString("area_type").equals("circle"))
                        isPointValid = isInsideCircle(location_json.getJSONObject("area_json"), latitude, longitude);
                    else if(location_json.getString("area_type").equals("polygon"))
                        isPointValid = isInsidePolygon(location_json.getJSONArray("area_json"), latitude, longitude);
                    else if(location_json.getString("area_type").equals("rectangle"))
                        isPointValid = isInsideRectangle(location_json.getJSONObject("area_json"), latitude, longitude);

                    if(isPointValid){
                        // The id is recorded before the tasks start, so it counts as notified even
                        // if the picture download or the server call later fails.
                        if(!hasNotified(location_json.getString("id"))){
                            notifyPushed(location_json.getString("id"));
                            new ShowNotificationToUser(location_json.getString("push_message"), picture_url, urlToOpen).execute();
                            new SendLocationTask(latitude, longitude, location_json.getLong("id")).execute();
                        }

                    }

                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "Erro ao converter GeoPushes Array: " + e.getMessage());
            }

        }
    }

    /**
     * Updates are removed and the client disconnected only while it is connected or connecting.
     */
    public void onDestroy() {
        super.onDestroy();

        // Stop location updates when Service is destroyed
        if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * distanceTo returns meters, so radius is compared as meters; the test is strict, so with
     * radius 100 a distance of 99.5 matches and exactly 100 does not. Any parse or key error
     * returns false.
     */
    private boolean isInsideCircle(JSONObject json, String latitude, String longitude){
        try{

            Location location_user = new Location("whereIam");
            location_user.setLatitude(Double.parseDouble(latitude));
            location_user.setLongitude(Double.parseDouble(longitude));

            Location location_circle = new Location("thePoint");
            location_circle.setLatitude(json.getDouble("lat"));
            location_circle.setLongitude(json.getDouble("lng"));

            if (location_user.distanceTo(location_circle) < json.getDouble("radius")) {
                return true;
            }else return false;

        }catch (Exception e){
            Log.e(LOG_TAG, "Erro ao calcular distancia do circulo: " + e.getMessage() );
            return false;
        }
    }

    /**
     * area_json is a flat array of alternating values, latitude then longitude, so [a,b,c,d,e,f]
     * gives three vertices (a,b), (c,d), (e,f); an odd length makes the last getDouble throw and
     * the area is treated as not matched.
     */
    private boolean isInsidePolygon(JSONArray json, String latitude, String longitude){
        ArrayList<Double> lat = new ArrayList<Double>();
        ArrayList<Double> lng = new ArrayList<Double>();

        try {
            for(int i=0 ; i<json.length() ; i++){
                lat.add(json.getDouble(i));
                // ++i reads the longitude of the current pair, and the loop's own i++ then moves
                // to the next pair's latitude.
                lng.add(json.getDouble(++i));
            }


            if(coordinate_is_inside_polygon(Double.parseDouble(latitude), Double.parseDouble(longitude), lat, lng))
                return true;
            else return false;

        } catch (Exception e) {
            Log.e(LOG_TAG, "Erro ao tratar JSON, Polygon: " + e.getMessage());
            return false;
        }

    }

    /**
     * The box is taken from its ne and sw corners and all four edges are inclusive, so a point
     * exactly on a border matches.
     */
    private boolean isInsideRectangle(JSONObject json, String latitude, String longitude){
        try {
            JSONObject ne = json.getJSONObject("ne");
            JSONObject sw = json.getJSONObject("sw");

            Double lat = Double.parseDouble(latitude);
            Double lng = Double.parseDouble(longitude);

            if ((lat >= sw.getDouble("lat") && lat <= ne.getDouble("lat")) && (lng >= sw.getDouble("lng") && lng <= ne.getDouble("lng"))) {
                return true;
            } else return false;

        } catch (Exception e) {
            Log.e(LOG_TAG, "Erro ao tratar JSON Rectangle: " + e.getMessage());
            return false;
        }
        
    }

    /*
    Determines whether the test point (latitude, longitude) lies inside the polygon whose vertices are given,
    in order, by latitude_points and longitude_points. The angles subtended by each edge at the test point are
    summed; the point is inside when the absolute total is at least PI.
     */

    public static boolean coordinate_is_inside_polygon(double latitude, double longitude, ArrayList<Double> latitude_points, ArrayList<Double> longitude_points){
        int i;
        double angle = 0;
        double point1_lat;
        double point1_long;
        double point2_lat;
        double point2_long;
        // With no vertices the loop never runs, the total stays 0 and the result is false.
        int n = latitude_points.size();

        for ( i=0 ; i<n ; i++ ) {
            // Each vertex is shifted so that the test point becomes the origin, with latitude as y
            // and longitude as x.
            point1_lat = latitude_points.get(i) - latitude;
            point1_long = longitude_points.get(i) - longitude;
            // The modulo wraps the last vertex back to the first, closing the polygon.
            point2_lat = latitude_points.get((i+1)%n) - latitude;
            point2_long = longitude_points.get((i+1)%n) - longitude;
            angle += Angle2D( point1_lat, point1_long, point2_lat, point2_long );
        }

        // The summed turn is about 2π for a point inside and about 0 for a point outside; for a
        // square around the point each edge gives π/2, so the total of 2π passes this test.
        if (Math.abs(angle) < Math.PI) return false;

        return true;
    }

    /**
     * Signed angle from the first vector to the second, kept within [-π, π] by the loops below;
     * for example theta1 = 3.0 and theta2 = -3.0 give -6.0, and adding 2π yields about 0.283.
     */
    public static double Angle2D(double y1, double x1, double y2, double x2){
        double dtheta,theta1,theta2;

        theta1 = Math.atan2(y1,x1);
        theta2 = Math.atan2(y2,x2);
        dtheta = theta2 - theta1;
        while (dtheta > Math.PI) dtheta -= (Math.PI * 2);
        while (dtheta < -Math.PI) dtheta += (Math.PI * 2);

        return dtheta;
    }

    /**
     * The bounds are exclusive, so latitude exactly ±90 or longitude exactly ±180 is rejected.
     */
    public static boolean is_valid_gps_coordinate(double latitude, double longitude){
        if ((latitude <= -90) || (latitude >= 90) || (longitude <= -180) || (longitude >= 180)){
            return false;
        } else return true;
    }

    /**
     * Downloads the area list for the company id last saved in preferences and caches it where
     * onLocationChanged reads it; the task's result is always null and unused.
     */
    public class GetCoordinatesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String json = "";
            // The cached areas are cleared, and the last update time saved, only after the download
            // succeeds, so a failure keeps both and the next fix retries.
            try{
                json = Config.downloadUrl("/geo_pushes/listLocations/" + Config.getPreferencesString(Config.ULTIMA_COMPANYID_SELECIONADA, MyLocationService.this), null, null, 10000, 15000, "GET");
                Config.clearGeoPushes(MyLocationService.this);
                Config.savePreferencesString("geoPushes", json, MyLocationService.this);
                // This timestamp is what hasToUpdateGeoPushes measures hours from.
                Config.savePreferencesString("geopusheslastupdate", Config.hojeString(0, false, true), MyLocationService.this);
            } catch (Exception e) {
                Log.e("Erro Service", "Erro: " + e.getMessage());
            }

            return null;
        }

    }

    /**
     * Runs on every fix; while the saved timestamp is at least the configured number of hours old,
     * each fix starts another download task.
     */
    public void hasToUpdateGeoPushes(){
        //verifica se é necessário atualizar
        String lastupdate = Config.getPreferencesString("geopusheslastupdate", this);

        //Se a última atualização foi há menos que o intervalo configurado, não atualizo...
        if(Util.howManyHoursFromToday(lastupdate) >= Config.INTERVAL_TO_UPDATE_GEOPUSHES){
            new GetCoordinatesTask().execute();
        }
    }

    /**
     * Posts the client id, the fix's coordinates and the matched area id as form fields; the
     * response is ignored and errors are only logged.
     */
    private class SendLocationTask extends AsyncTask<Void, Void, String> {
        private String latitude, longitude;
        private long geo_push_id;

        public SendLocationTask(String latitude, String longitude, long geo_push_id){
            this.latitude = latitude;
            this.longitude = longitude;
            this.geo_push_id = geo_push_id;
        }

        @Override
        protected String doInBackground(Void... params) {

            try{
                Config.downloadUrl("/clients_locations/add2/", new String[] { "data[ClientsLocation][client_id]", "data[ClientsLocation][latitude]", "data[ClientsLocation][longitude]", "data[ClientsLocation][geo_push_id]" }, new String[] { Config.getServerUserId(MyLocationService.this), latitude, longitude, String.valueOf(geo_push_id) });
            }catch (Exception e){
                Log.e("Erro Service", "Erro: " + e.getMessage());
            }

            return null;
        }
    }

    /**
     * Downloads the optional picture off the main thread, then builds and posts the notification
     * in onPostExecute.
     */
    public class ShowNotificationToUser extends AsyncTask<Void, Void, Bitmap> {

        private String message, bigPictureUrl, urlToopen;
        private Bitmap bigPicture;

        public ShowNotificationToUser(String message, String bigPictureUrl, String urlToOpen){
            this.message = message;
            this.bigPictureUrl = bigPictureUrl;
            this.bigPicture = null;
            this.urlToopen = urlToOpen;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            // An empty picture URL skips the download, leaving bigPicture null and giving a plain
            // text notification.
            if(bigPictureUrl != null && !bigPictureUrl.equals("")){
                try{
                    bigPicture = Config.loadBitmapFromUrl(bigPictureUrl);
                }catch (Exception e){
                    Log.e(LOG_TAG, "Erro ao baixar imagem: " + e.getMessage());
                    // On a failed download bigPicture stays null, and onPostExecute reads that
                    // field rather than its argument, so the notification is still shown without a
                    // picture.
                    return null;
                }
            }

            return bigPicture;
        }

        protected void onPostExecute(Bitmap result) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Android 8+ shows nothing without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists with the same id does not add a second
                // one, so repeating this for every notification is harmless.
                notificationManager.createNotificationChannel(new NotificationChannel("geo_push", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }

            //abre a URL ou o app para o usuario

            Intent intent;
            // A non-empty link opens through a view intent; otherwise the app's MainActivity is
            // launched with the extra "Notification" set to "main".
            if(!this.urlToopen.equals("")){
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(this.urlToopen));
            }else{
                intent = new Intent(MyLocationService.this, MainActivity.class);
                intent.putExtra("Notification", "main");
            }

            // Request code 0 is shared: intents that differ only in extras resolve to one
            // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the newest ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(MyLocationService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The vibration pattern means wait 0 ms, vibrate 200, pause 200, vibrate 300; on
            // Android 8 and later the channel's settings govern sound and vibration instead of
            // these builder values.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MyLocationService.this, "geo_push")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message)
                    .setSound(alarmSound)
                    .setVibrate(new long[] { 0, 200, 200, 300 });

            // When a picture was loaded, it is shown expanded, with the message repeated as the
            // summary line.
            if(this.bigPicture != null){
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(this.bigPicture);
                bigPictureStyle.setSummaryText(message);
                notificationBuilder.setStyle(bigPictureStyle);
            }

            // The cast applies before the modulo, so the id is the low 32 bits of the millisecond
            // clock, possibly negative, reduced modulo Integer.MAX_VALUE; notifications posted at
            // different moments normally get distinct ids and do not replace one another.
            notificationManager.notify((int) System.currentTimeMillis() % Integer.MAX_VALUE, notificationBuilder.build());
        }
    }

    /**
     * Notified ids are stored as keys of one JSON object; an empty or unreadable store counts as
     * not notified, so that area fires again.
     */
    private boolean hasNotified(String id){
        String notifieds = Config.getPreferencesString("geoPushesNotifieds", this);
        if(!notifieds.equals("")){
            try{
                JSONObject json = new JSONObject(notifieds);
                if(json.has(id))
                    return true;
                else return false;
            }catch (Exception e){
                Log.e(LOG_TAG, "Erro ao ler ID's Notificados: " + e.getMessage());
                return false;
            }
        }else return false;
    }

    /**
     * Reads, adds to and rewrites the whole stored object; the value "1" is only a marker, and a
     * repeated id overwrites its own key. If the stored text cannot be parsed, nothing is saved.
     */
    private void notifyPushed(String id){
        String notifieds = Config.getPreferencesString("geoPushesNotifieds", this);

        try{
            JSONObject json;
            if(notifieds.equals(""))
                json = new JSONObject();
            else json = new JSONObject(notifieds);

            json.put(id, "1");

            Config.savePreferencesString("geoPushesNotifieds", json.toString(), this);
        }catch (Exception e){
            Log.e(LOG_TAG, "Erro ao gravar ID's Notificados: " + e.getMessage());
        }

    }
}
