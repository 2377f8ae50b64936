/*
 * Binds AlertsListViewItem rows to home_feed_listview_item views for a ListView, reusing inflated
 * rows through a view holder kept in each row's tag. The button label is picked from the row type,
 * and the content line joins the description with the last-check text.
 */
package com.br.belreren;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.belreren.main_app.R;

import java.util.List;

public class AlertsListViewAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<AlertsListViewItem> itens;
    Context context;
    Fragment mFragment;

    public AlertsListViewAdapter (Context context, List<AlertsListViewItem> itens){
        this.itens = itens;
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
        // The position doubles as the row id, so ids shift whenever items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemSuporte itemHolder;

        // A new row is inflated and its views looked up once; a recycled row gets them back from
        // its tag.
        if (convertView == null){
            convertView = mInflater.inflate(R.layout.home_feed_listview_item, null);
            itemHolder = new ItemSuporte();

            itemHolder.profile_picture  = (ImageView) convertView.findViewById(R.id.home_feed_profile_imageView);
            itemHolder.profile_name     = (TextView)  convertView.findViewById(R.id.home_feed_profile_name_textView);
            itemHolder.created_at       = (TextView)  convertView.findViewById(R.id.home_feed_created_textView);
            itemHolder.content_at       = (TextView)  convertView.findViewById(R.id.home_feed_content_textView);
            itemHolder.media            = (ImageView) convertView.findViewById(R.id.home_feed_media_imageView);
            itemHolder.btnDone          = (Button)    convertView.findViewById(R.id.alerta_done_Button);

            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemSuporte) convertView.getTag();
        }

        AlertsListViewItem item = itens.get(position);

        // For example, type "revisao" shows the agendar label, and any type not listed here, such
        // as "alerts", gets feito.
        if (item.getType().equals("campanha") || item.getType().equals("simple_message"))
            itemHolder.btnDone.setText(R.string.action_ok);
        else if (item.getType().equals("agendamento"))
            itemHolder.btnDone.setText(R.string.visualizar);
        else if (item.getType().equals("revisao"))
            itemHolder.btnDone.setText(R.string.agendar);
        else if (item.getType().equals("pesquisa"))
            itemHolder.btnDone.setText(R.string.responder);
        else
            itemHolder.btnDone.setText(R.string.feito);

        itemHolder.id = item.getId();
        // Description and last-check text share one view, separated by a space.
        itemHolder.content_at.setText(item.getDescription() + " " + item.getUltima_verificacao());
        // Media is hidden and the button shown on every bind, which resets whatever a recycled row
        // had.
        itemHolder.media.setVisibility(View.GONE);
        itemHolder.btnDone.setVisibility(View.VISIBLE);
        itemHolder.created_at.setText(item.getCreated());

        return convertView;
    }

    /**
     * Holds the looked-up views of one row so getView skips findViewById on reuse.
     */
    private class ItemSuporte{
        ImageView  profile_picture;
        TextView   profile_name;
        TextView   created_at;
        TextView   content_at;
        ImageView  media;
        Long       id;
        Button     btnDone;
    }
}
