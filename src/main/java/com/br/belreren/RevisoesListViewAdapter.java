/*
 * Shows revision items as rows that hold a date and a description. Views are found once per row
 * and kept in a holder stored in the view's tag. The adapter reads the list it was given, so
 * callers change that list and call notifyDataSetChanged.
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

public class RevisoesListViewAdapter extends BaseAdapter {
    private List<RevisoesListViewItem> itens;
    private LayoutInflater mInflater;
    Context context;


    /**
     * Keeps the caller's list reference, so changes made to that list show up on the next refresh.
     */
    public RevisoesListViewAdapter(Context context, List<RevisoesListViewItem> itens){
        this.itens = itens;
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    public int getCount() {
        return itens.size();
    }

    @Override
    public Object getItem(int position) {
        return itens.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, not the revision id.
        return position;
    }

    /**
     * Caches a row's views so recycled rows skip findViewById.
     */
    private class ItemSuporte{
        Long id;
        TextView txtPlaca;
        TextView txtData;
        TextView txtDescricao;
        Float rating;
    }

    /**
     * A recycled view already carries its holder in the tag, and only a fresh view is inflated and
     * tagged.
     */
    public View getView(int position, View view, ViewGroup parent) {
        ItemSuporte holder;
        if(view == null){
            //infla o layout para podermos pegar as views
            view = mInflater.inflate(R.layout.revisoes_listview_item, null);

            //cria um item de suporte para não precisarmos sempre inflar as mesmas informações
            holder = new ItemSuporte();
            holder.txtData = ((TextView)view.findViewById(R.id.revisoes_data_TextView));
            holder.txtDescricao = ((TextView)view.findViewById(R.id.revisoes_descricao_TextView));
            //guarda os dados no layout
            view.setTag(holder);
        }else{
            holder = (ItemSuporte)view.getTag();
        }
        RevisoesListViewItem it = itens.get(position);
        // Stores the revision id in the holder along with the views.
        holder.id = it.getId();
        holder.txtData.setText(it.getDate());
        holder.txtDescricao.setText(it.getDescription());

        return view;
    }



}
