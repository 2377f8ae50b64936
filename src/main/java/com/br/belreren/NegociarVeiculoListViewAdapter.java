/*
 * A BaseAdapter draws each NegociarVeiculoListViewItem with the home feed row layout, holding the
 * caller's list by reference so its changes show after notifyDataSetChanged. getView inflates a
 * row only when none is recycled and caches its views in an ItemSuporte holder stored as the row's
 * tag. The row icon is picked by matching the item's label against three localized deal-type
 * strings.
 */
package com.br.belreren;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.belreren.main_app.R;

import java.util.ArrayList;

public class NegociarVeiculoListViewAdapter extends BaseAdapter{

    private Context context;
    private LayoutInflater mInflater;
    private ArrayList<NegociarVeiculoListViewItem> itens;

    public NegociarVeiculoListViewAdapter(Context context, ArrayList<NegociarVeiculoListViewItem> itens){
        this.itens = itens;
        mInflater =  LayoutInflater.from(context);
        this.context = context;
    }

    public int getCount() {
        return itens.size();
    }

    public Object getItem(int position) {
        return itens.get(position);
    }

    public long getItemId(int position) {
        // The row position serves as the id; it is not the item's own id.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup group) {

        ItemSuporte holder;
        if (convertView == null) {
            // Inflating with a null parent means the row root's layout params are ignored.
            convertView = mInflater.inflate(R.layout.home_feed_listview_item, null);

            holder = new ItemSuporte();
            holder.profile_picture = (ImageView) convertView.findViewById(R.id.home_feed_profile_imageView);
            holder.profile_name = (TextView) convertView.findViewById(R.id.home_feed_profile_name_textView);
            holder.created_at = (TextView) convertView.findViewById(R.id.home_feed_created_textView);
            holder.content_at = (TextView) convertView.findViewById(R.id.home_feed_content_textView);
            holder.media = (ImageView) convertView.findViewById(R.id.home_feed_media_imageView);

            convertView.setTag(holder);
        } else {
            holder = (ItemSuporte) convertView.getTag();
        }
        //Tag
        holder.media.setTag(position+"m");
        // Tags encode the row position with a letter suffix; for example, position 3 gives "3p"
        // here and "3m" on the media view.
        holder.profile_picture.setTag(position+"p");

        //atribuindo valores
        NegociarVeiculoListViewItem item = itens.get(position);

        // When no label matches, the image stays as it was on this view, which for a recycled row
        // is the earlier item's icon.
        if (item.getProfile_name_textView().equals(context.getResources().getString(R.string.comprar_veiculo_novo))){
            holder.profile_picture.setImageResource(R.drawable.ic_car_new);
        }

        if (item.getProfile_name_textView().equals(context.getResources().getString(R.string.comprar_veiculo_seminovo))){
            holder.profile_picture.setImageResource(R.drawable.ic_car_used);
        }

        if (item.getProfile_name_textView().equals(context.getResources().getString(R.string.vender_meu_veiculo))){
            holder.profile_picture.setImageResource(R.drawable.ic_car_sell);
        }

        // The media image is hidden on every row.
        holder.media.setVisibility(View.GONE);
        holder.profile_name.setText(item.getProfile_name_textView());
        holder.created_at.setText(item.getCreated_textView());
        holder.content_at.setText(item.getContent_textView());
        holder.id = item.getId();

        //Retorna a view
        return convertView;
    }

    private class ItemSuporte {
        ImageView profile_picture;
        TextView profile_name;
        TextView created_at;
        TextView content_at;
        ImageView media;
        Long id;
    }
}
