package com.br.belreren;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.br.belreren.main_app.R;

import java.util.List;

/**
 * Adapter for the profile-field list. Each row shows the item's field name and hint, in list
 * order.
 */
public class ConfiguracoesFieldsListViewAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<ConfiguracoesProfileFieldsItem> itens;
    private Context mContext;

    //reference to Fragment
    private Fragment mFragment;

    public ConfiguracoesFieldsListViewAdapter(Context context, List<ConfiguracoesProfileFieldsItem> itens, Fragment mFragment) {
        //itens que preencheriam o listview
        this.itens = itens;
        this.mFragment = mFragment;
        //responsável por pegar o Layout do item.
        mInflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    /**
     * Retorna a quantidade de itens
     */
    public int getCount() {
        return itens.size();
    }

    /**
     * Retorna o item de acordo com a posicao dele na tela.
     */
    public Object getItem(int position) {
        return itens.get(position);
    }

    /**
     * Retorna a posição como id do item
     */
    public long getItemId(int position) {
        // The row position doubles as its id, so ids shift whenever the list changes.
        return position;
    }

    /**
     * Monta a visualização do item.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemSuporte itemHolder;
        //infla o layout para podermos pegar as views
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered. Its holder is stored in the
            // tag so that reused rows skip findViewById.
            convertView = mInflater.inflate(R.layout.configuracoes_profile_fields_item, null);

            //cria um item de suporte para não precisar sempre
            //fazer "findViewById(id)"
            itemHolder = new ItemSuporte();
            itemHolder.fieldName = ((TextView) convertView.findViewById(R.id.configuracoes_fieldName));
            itemHolder.fieldHint = ((TextView) convertView.findViewById(R.id.configuracoes_fieldHint));
            //guarda o item de suporte na view
            convertView.setTag(itemHolder);
        } else {
            // Every recycled view was built by the branch above, so its tag is an ItemSuporte.
            itemHolder = (ItemSuporte) convertView.getTag();
        }
        //pega o item, de acordo com a posição.
        ConfiguracoesProfileFieldsItem item = itens.get(position);
        //adiciona o texto para os itens comuns

        itemHolder.fieldName.setText(item.getFieldName());
        itemHolder.fieldHint.setText(item.getFieldHint());

        //retorna para ser exibido.
        return convertView;
    }

    /**
     * Classe de suporte para os itens do layout, assim não precisamos sempre chamar "findViewById(id)"
     */
    private class ItemSuporte {
        TextView fieldName;
        TextView fieldHint;
    }
}
