/*
 * Binds the activity's shared list of alert rows to alertas_listview_item views and loads each
 * row's picture in the background. onBindViewHolder sets the text, highlights unviewed rows, shows
 * or hides the media and link areas, tags the image view with its position and starts a
 * DownloadImageTask. The task stores the bitmap in the LruCache given through setmMemoryCache and
 * draws it only if the view still carries the same tag.
 */
package com.br.belreren;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.List;

public class AlertsRecyclerViewAdapter extends RecyclerView.Adapter<AlertsRecyclerViewAdapter.ItemRowHolder> {

    private List<AlertsListViewItem> itens;
    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;
    private String LOG_TAG = "ALERT ADAPTER";
    Context mContext;
    /**
     * Set by the activity after construction; addBitmapToMemoryCache needs it to be non-null
     * before any download finishes.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    public AlertsRecyclerViewAdapter(Context context, List<AlertsListViewItem> itens){
        this.itens = itens;
        mContext = context;
    }

    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with the parent but not attached, so the row gets the RecyclerView's layout
        // params.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.alertas_listview_item, viewGroup, false);
        return new ItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemRowHolder itemRowHolder, int i) {
        AlertsListViewItem item = itens.get(i);

        itemRowHolder.home_feed_created_textView.setText(item.getCreated());
        itemRowHolder.home_feed_content_textView.setText(item.getDescription());
        // The background is reset first because holders are reused; otherwise a recycled unviewed
        // row's blue would stay on a viewed one.
        itemRowHolder.linearLayoutItem.setBackgroundResource(android.R.color.transparent);
        // The tag is the position plus "m", e.g. "3m". DownloadImageTask compares it to decide
        // whether its result still belongs to this view.
        itemRowHolder.home_feed_media_imageView.setTag(i + "m");

        if (!item.isViewed())
            itemRowHolder.linearLayoutItem.setBackgroundColor(mContext.getResources().getColor(R.color.blue_50));

        if (item.getMedia_url() == null || item.getMedia_url().equals("")) {
            // INVISIBLE keeps the link area's space in the layout, while the GONE image takes
            // none.
            itemRowHolder.linearLayoutUrl.setVisibility(View.INVISIBLE);
            itemRowHolder.home_feed_media_imageView.setVisibility(View.GONE);
        } else {
            itemRowHolder.linearLayoutUrl.setVisibility(View.VISIBLE);
            itemRowHolder.home_feed_media_imageView.setVisibility(View.VISIBLE);
            itemRowHolder.home_feed_media_imageView.setImageResource(R.color.grey_300);

            // The link text shows only when a row has both a picture and a link; without a picture
            // the link area is hidden whatever the link.
            if (item.getUrl_to_open() == null || item.getUrl_to_open().equals(""))
                itemRowHolder.linearLayoutUrl.setVisibility(View.INVISIBLE);
            else {
                itemRowHolder.txtUrlToOpen.setText(item.getUrl_to_open());
            }

            // Each bind starts a download for this view, and the grey placeholder stays until it
            // finishes.
            new DownloadImageTask(itemRowHolder.home_feed_media_imageView, mContext).execute(item.getMedia_url());
        }
    }

    @Override
    public int getItemCount() {
        return (itens != null ? itens.size() : 0);
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Copy of the view's tag at creation time. For example, a task started with "3m" drops its
         * bitmap if the view now carries "10m".
         */
        String tag;
        ImageView bmImage;
        private Context context;

        public DownloadImageTask(ImageView bmImage, Context context) {
            this.bmImage = bmImage;
            tag = bmImage.getTag().toString();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            bmImage.setImageResource(R.color.grey_300);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap mIcon = null;

            try {
                // With no network nothing is fetched and null is returned, so the placeholder
                // stays.
                if (Util.isNetworkAvailable()) {
                    mIcon = Config.loadBitmapFromUrl(url);
                    addBitmapToMemoryCache(url, mIcon);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Erro: " + e.getMessage());
            }

            return mIcon;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            if (result == null)
                return;

            // Skip if the view was rebound to another item meanwhile
            if (!bmImage.getTag().toString().equals(tag))
                return;

            bmImage.setImageBitmap(result);
        }
    }

    public class ItemRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        protected TextView  home_feed_created_textView;
        protected TextView  home_feed_content_textView;
        protected TextView txtUrlToOpen;
        protected ImageView home_feed_media_imageView;
        protected LinearLayout linearLayoutItem;
        protected LinearLayout linearLayoutUrl;

        public ItemRowHolder(View view) {
            super(view);

            home_feed_created_textView = (TextView)  view.findViewById(R.id.home_feed_created_textView);
            home_feed_content_textView = (TextView)  view.findViewById(R.id.home_feed_content_textView);
            txtUrlToOpen               = (TextView)  view.findViewById(R.id.txtUrlToOpen);
            home_feed_media_imageView  = (ImageView) view.findViewById(R.id.home_feed_media_imageView);
            linearLayoutItem           = (LinearLayout) view.findViewById(R.id.linearLayoutItem);
            linearLayoutUrl            = (LinearLayout) view.findViewById(R.id.linearLayoutUrl);

            // The whole row view is the click target; onClick forwards to the listener with the
            // holder's position when a listener is set.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mRecyclerViewOnClickListenerHack != null)
                mRecyclerViewOnClickListenerHack.onClickListener(v, getPosition());
        }
    }

    public LruCache<String, Bitmap> getmMemoryCache() {
        return mMemoryCache;
    }

    public void setmMemoryCache(LruCache<String, Bitmap> mMemoryCache) {
        this.mMemoryCache = mMemoryCache;
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The first put wins: a URL already in the cache keeps its bitmap, and the new one is not
        // stored.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        // Returns null when the key was never added or was evicted after the total size in
        // kilobytes passed the cache limit.
        return mMemoryCache.get(key);
    }
}
