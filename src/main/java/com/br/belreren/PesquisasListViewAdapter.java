/*
 * Shows each survey item as a row with its name and subtitle, reading directly from the list it
 * was given. Its owner changes that list and calls notifyDataSetChanged to refresh the rows. Row
 * views are reused through a holder kept in the view's tag.
 */
package com.br.belreren;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.br.belreren.main_app.R;

import java.util.List;

public class PesquisasListViewAdapter extends BaseAdapter {

    private List<PesquisasListViewItem> itens;
    private LayoutInflater mInflater;
    Context context;

    public PesquisasListViewAdapter(Context context, List<PesquisasListViewItem> itens) {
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
        // Item ids are just positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemSuporte holder;

        // Only a new row view is inflated and searched with findViewById; a recycled view brings
        // its holder from the tag.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.pesquisas_listview_item, null);
            holder = new ItemSuporte();
            holder.txtQuestion = (TextView) convertView.findViewById(R.id.pesquisas_PerguntaTextView);
            holder.txtSubtitle = (TextView) convertView.findViewById(R.id.txtSubtitle);

            convertView.setTag(holder);

        } else {
            holder = (ItemSuporte) convertView.getTag();
        }

        PesquisasListViewItem item = itens.get(position);

        holder.id = item.getId();
        holder.txtQuestion.setText(item.getName());
        holder.txtSubtitle.setText(item.getSubtitle());

        return convertView;
    }

    private class ItemSuporte {
        Long id;
        TextView txtQuestion;
        TextView txtSubtitle;
    }
}
