package com.br.belreren;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.belreren.main_app.R;

import java.util.List;

/**
 * Simple list where each row shows a text and an icon resource from a HomeListViewItem.
 */
public class HomeListViewAdapter extends BaseAdapter {
    private List<HomeListViewItem> itens;
    private LayoutInflater mInflater;


//  Construtor
    public HomeListViewAdapter(Context context, List<HomeListViewItem> itens) {
        this.itens = itens;
        mInflater = LayoutInflater.from(context);
    }

//  Contar itens
    @Override
    public int getCount() {
        return itens.size();
    }

//  Pega item
    @Override
    public Object getItem(int position) {
        return itens.get(position);
    }

//  Pega id do item
    @Override
    public long getItemId(int position) {
        // The id is just the position; items carry no id of their own.
        return position;
    }

//  Monta a view do item
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemSuporte item;

        // Rows are reused. The holder kept in the tag avoids repeated findViewById, and text and
        // icon are set on every call so a reused row shows its current item.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.home_listview_row, null);
            item = new ItemSuporte();
            item.txtTitle = (TextView) convertView.findViewById(R.id.text_row_homelistview);
            item.imgIcon = (ImageView) convertView.findViewById(R.id.first_icon_row_homelistview);

            convertView.setTag(item);
        } else {
            item = (ItemSuporte) convertView.getTag();
        }

        HomeListViewItem current = itens.get(position);

        item.txtTitle.setText(current.getTexto());
        item.imgIcon.setImageResource(current.getIconeRid());

        return convertView;
    }

//  Classe de suporte dos itens da tabela
    private class ItemSuporte {
        ImageView imgIcon;
        TextView txtTitle;
    }
}
