package com.br.belreren;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.br.belreren.main_app.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Feed rows with a profile picture and optional media. Images come from a shared LruCache or are
 * downloaded. setmMemoryCache must be called before the first getView, because every lookup goes
 * through mMemoryCache.
 */
public class HomeFeedListViewAdapter extends BaseAdapter {
    private List<HomeFeedListViewItem> itens;
    private LayoutInflater mInflater;
    Fragment mFragment;
    Context context;
    private LruCache<String, Bitmap> mMemoryCache;

//  Construtor
    public HomeFeedListViewAdapter(Context context, List<HomeFeedListViewItem> itens, Fragment fragment) {
        this.itens = itens;
        this.mFragment = fragment;
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return itens.size();
    }

    @Override
    public Object getItem(int position) {
        return itens.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemSuporte item;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.home_feed_listview_item, null);
            item = new ItemSuporte();
            item.profile_picture = (ImageView) convertView.findViewById(R.id.home_feed_profile_imageView);
            item.profile_name = (TextView) convertView.findViewById(R.id.home_feed_profile_name_textView);
            item.created_at = (TextView) convertView.findViewById(R.id.home_feed_created_textView);
            item.content = (TextView) convertView.findViewById(R.id.home_feed_content_textView);
            item.media = (ImageView) convertView.findViewById(R.id.home_feed_media_imageView);

            convertView.setTag(item);
        } else {
            item = (ItemSuporte) convertView.getTag();
        }

        // Tags record which position a recycled ImageView currently belongs to. The "m" and "p"
        // suffixes keep media and profile tags distinct. A download whose tag no longer matches is
        // discarded in onPostExecute.
        item.media.setTag(position + "m");
        item.profile_picture.setTag(position + "p");

        HomeFeedListViewItem current = itens.get(position);

//        colocando background padrao
        item.profile_picture.setImageResource(R.color.grey_300);
        item.media.setImageResource(R.color.grey_300);

//      se tiver midia para carregar verifica se ja esta na memoria ou baixa de servidor
        if(!current.getHome_feed_media_imageView().equals("")) {
            item.media.setVisibility(View.VISIBLE);
            Bitmap bitmap = getBitmapFromMemCache(current.getHome_feed_media_imageView());
            if(bitmap != null) {
                item.media.setImageBitmap(bitmap);
            }else {
                new DownloadImageTask(item.media,context).execute(current.getHome_feed_media_imageView());
            }
        }else{
            item.media.setVisibility(View.GONE);
        }

//      se tiver imagem de perfil para carregar verifica se ja esta na memoria ou baixa de servidor
        Bitmap bitmap = getBitmapFromMemCache(current.getHome_feed_profile_imageView());
        if(bitmap != null) {
            item.profile_picture.setImageBitmap(bitmap);
        }else{
            new DownloadImageTask(item.profile_picture,context).execute(current.getHome_feed_profile_imageView());

        }

//      setando demais dados do item
        item.profile_name.setText(current.getHome_feed_profile_name_textView());
        item.created_at.setText(current.getHome_feed_created_textView());
        item.content.setText(current.getHome_feed_content_textView());
        item.id = current.getId();

        return convertView;
    }


    public LruCache<String, Bitmap> getmMemoryCache() {
        return mMemoryCache;
    }

    public void setmMemoryCache(LruCache<String, Bitmap> memoryCache) {
        this.mMemoryCache = memoryCache;
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {

        // Only the first bitmap stored under a key is kept; later ones for the same key are
        // ignored.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }

    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }


    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String tag;
        private Context context;

        public DownloadImageTask(ImageView bmImage, Context context) {
            this.bmImage = bmImage;
            // The tag is captured when the task is built, so it must be set beforehand. getView
            // sets both tags before creating any task.
            this.tag = bmImage.getTag().toString();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            bmImage.setImageResource(R.color.grey_400);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                // Without network the task returns null, and the view keeps its grey placeholder.
                if (Util.isNetworkAvailable()) {
                    URL url = new URL(urldisplay);
                    URLConnection connection;
                    connection = url.openConnection();
                    // Timeouts are in milliseconds: 10000 ms to connect and 1000 ms to read. A
                    // slower server leaves the placeholder in place.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(1000);

                    InputStream in = connection.getInputStream();
                    mIcon11 = BitmapFactory.decodeStream(in);

                    // The image is cached under its URL, the same key getView looks up.
                    addBitmapToMemoryCache(urldisplay, mIcon11);
                }
            } catch (Exception e) {
                Log.e("Error", "Erro: "+e.getMessage());
            }

            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }

            if (!bmImage.getTag().toString().equals(tag)) {
                /* The path is not same. This means that this
                 * image view is handled by some other async task.
                 * We don't do anything and return. */
                return;
            }

            bmImage.setImageBitmap(result);
        }
    }



//  Classe de suporte dos itens da tabela
    private class ItemSuporte {
        ImageView profile_picture;
        TextView profile_name;
        TextView created_at;
        TextView content;
        ImageView media;
        Long id;
    }
}
