/*
 * Adapts the question list to rows. getView inflates pesquisas_detail_listview_item only when no
 * view is recycled, caches the row's views in an ItemSuporte holder stored as the view tag, and
 * fills them from the item at that position. A row shows the Respondida label once its selecionado
 * text differs from the selecione string, and it gets a different background when its item is
 * disabled.
 */
package com.br.belreren;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.br.belreren.main_app.R;

import java.util.List;

public class PesquisasDetailListViewAdapter extends BaseAdapter{
    private List<PesquisasDetailListViewItem> itens;
    private LayoutInflater mInflater;
    Context context;

    public PesquisasDetailListViewAdapter(Context context, List<PesquisasDetailListViewItem> itens) {
        this.itens = itens;
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * View holder kept in each row's tag, so findViewById runs only when a row is first inflated.
     */
    private class ItemSuporte {
        long id;
        TextView txtPergunta;
        TextView txtSelecione;
        TextView labelRespondida;
        List alternativas;
        LinearLayout cell;
    }

    @Override
    public int getCount() {
        return itens.size();
    }

    @Override
    public Object getItem(int i) {
        return itens.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are positions, not question ids.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ItemSuporte itemHolder;

        if (view == null) {
            view = mInflater.inflate(R.layout.pesquisas_detail_listview_item, null);

            itemHolder = new ItemSuporte();
            itemHolder.txtPergunta = (TextView) view.findViewById(R.id.txtPergunta);
            itemHolder.txtSelecione = (TextView) view.findViewById(R.id.txtSelecione);
            itemHolder.labelRespondida = (TextView) view.findViewById(R.id.labelRespondida);
            itemHolder.cell = (LinearLayout)view.findViewById(R.id.perguntaCell);

            view.setTag(itemHolder);
        } else {
            itemHolder = (ItemSuporte) view.getTag();
        }

        PesquisasDetailListViewItem item = itens.get(position);


        itemHolder.id = item.getId();
        itemHolder.txtPergunta.setText(item.getPergunta());

        // Mostra alternativas e Spinner
        itemHolder.alternativas = item.getAlternativas();
        // Mostra selecionado no Spinner
        itemHolder.txtSelecione.setText(item.getSelecionado());

        // Determina se iremos mostrar o "Respondida"
        itemHolder.labelRespondida.setVisibility(View.GONE);
        // The label is hidden first because a recycled row may still show it from an earlier item.
        // It reappears only when selecionado differs from the selecione text.
        if (!item.getSelecionado().equals(context.getString(R.string.selecione)))
            itemHolder.labelRespondida.setVisibility(View.VISIBLE);

        // Muda cor da linha pois é uma pulação de pergunta
        itemHolder.cell.setBackgroundColor(context.getResources().getColor(R.color.white));
        // White is set on every bind so that a row recycled from a disabled item does not keep the
        // disabled background.
        if (item.isDisabled()) {
            itemHolder.cell.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparent_background_49));
        }

        return view;
    }



}
