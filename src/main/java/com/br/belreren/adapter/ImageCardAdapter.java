/*
 * Displays a list of picture cards in a RecyclerView, where each row is a string array holding a
 * picture URL and a URL to open. Binding looks the picture URL up in an in-memory bitmap cache. On
 * a miss, it starts a background download that fills the cache and then sets the image only if the
 * view still shows the same row. Taps on a card go to an optional listener with the adapter
 * position. The cache comes from outside through setmMemoryCache, which must be called before the
 * first bind because every lookup dereferences it.
 */
package com.br.belreren.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.collection.LruCache;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.Config;
import com.br.belreren.Util;
import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.List;

public class ImageCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mLayoutInflater;
    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;
    private Context mContext;

    private List<String[]> mList;
    /**
     * Keyed by picture URL; null until setmMemoryCache is called.
     */
    private LruCache<String,Bitmap> mMemoryCache;

    public ImageCardAdapter(Context c, List<String[]> lista){

        mContext = c;
        mList = lista;

        mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mLayoutInflater.inflate(R.layout.image_cardview,parent, false);

        return new ImageCardAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageCardAdapter.MyViewHolder myViewHolder = (ImageCardAdapter.MyViewHolder) holder;

        String[] newsItem = mList.get(position);

        // Element 0 is the image URL and element 1 the URL to open, so each row needs at least two
        // entries.
        myViewHolder.urlPicture = newsItem[0];
        myViewHolder.urlToOpen = newsItem[1];

        // Tags the view with its current row, so position 3 gives "3m". If the view is recycled
        // and rebound to position 7 it becomes "7m", which lets a late download for row 3 see that
        // the view has moved on.
        myViewHolder.imgPicture.setTag(position + "m");
        Bitmap bitmap = getBitmapFromMemCache(newsItem[0]);
        if (bitmap != null) {
            myViewHolder.imgPicture.setImageBitmap(bitmap);
        } else {
            // A new task starts for each miss, so scrolling back to a row whose download hasn't
            // finished starts another download of the same URL.
            ImageCardAdapter.DownloadImageTask task = new ImageCardAdapter.DownloadImageTask(myViewHolder.imgPicture, mContext);
            task.execute(newsItem[0]);
        }

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r){
        mRecyclerViewOnClickListenerHack = r;
    }

    public LruCache<String, Bitmap> getmMemoryCache() {
        return mMemoryCache;
    }

    public void setmMemoryCache(LruCache<String, Bitmap> mMemoryCache) {
        this.mMemoryCache = mMemoryCache;
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored for a key instead of replacing it.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView imgPicture;
        private String urlPicture;
        private String urlToOpen;

        public MyViewHolder(View itemView) {
            super(itemView);

            imgPicture = (ImageView)itemView.findViewById(R.id.imgPicture);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mRecyclerViewOnClickListenerHack != null){
                // getAdapterPosition gives the row's current position, which can differ from the
                // bound one if the list changed since.
                mRecyclerViewOnClickListenerHack.onClickListener(v, getAdapterPosition());
            }
        }

    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private Context context;
        ImageView bmImage;
        String tag;

        public DownloadImageTask(ImageView bmImage, Context context) {
            this.bmImage = bmImage;
            // Captured on the main thread when the task is created, before it runs; the view must
            // already carry a tag or toString() fails.
            this.tag = bmImage.getTag().toString();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the download, so a recycled view doesn't keep showing
            // the previous row's picture.
            bmImage.setImageResource(R.color.grey_300);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                // Without network nothing is loaded and null is returned, which leaves the
                // placeholder showing.
                if(Util.isNetworkAvailable()) {
                    mIcon11 = Config.loadBitmapFromUrl(urldisplay);
                    // Runs on the background thread and fills the cache even if the view was
                    // recycled meanwhile, so the next bind of this URL hits memory.
                    addBitmapToMemoryCache(urldisplay, mIcon11);
                }
            } catch (Exception e) {
                // Any failure while loading or caching is logged and swallowed; the task then
                // returns whatever bitmap was already assigned.
                Log.e("Download Image", "Erro: " + e.getMessage());
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            if(result == null)
                return;

            // Skip if the view has been recycled for another item
            if (!bmImage.getTag().toString().equals(tag))
                return;

            bmImage.setImageBitmap(result);
        }
    }
}
