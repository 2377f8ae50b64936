/*
 * Binds the fragment's car list to rows, reusing inflated rows through a holder kept in each
 * view's tag. Each row shows the model when present, the plate or chassis depending on the company
 * set through setGroupCompany, the formatted odometer with a km suffix, and the car's local
 * picture or a placeholder. Because it reads the same list object that the fragment refills, the
 * fragment only needs to call notifyDataSetChanged after a change.
 */
package com.br.belreren;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.helper.CustomTextUtil;
import com.br.belreren.main_app.R;

import java.util.List;

public class MeuCarroListViewAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; later changes to the caller's list show up after
     * notifyDataSetChanged.
     */
    private List<ModelCar> itens;
    private LayoutInflater mInflater;
    private GroupCompany groupCompany;

    public MeuCarroListViewAdapter(Context context, List<ModelCar> itens) {
        this.itens = itens;
        mInflater = LayoutInflater.from(context);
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
        // The row position doubles as the id; the car's own id comes from ModelCar.getId.
        return position;
    }

    /**
     * Define um layout para cada valor do método (position) adicionado a AdapterView
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ItemSuporte itemSuporte;

        // Only new rows are inflated and looked up; recycled rows get their views from the tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.meu_carro_listview_item, null);
            itemSuporte = new ItemSuporte();
            itemSuporte.txtPlaca = (TextView) view.findViewById(R.id.meu_carro_PlacaTextView);
            itemSuporte.txtModelo = (TextView) view.findViewById(R.id.txtModelo);
            itemSuporte.txtKM = (TextView) view.findViewById(R.id.meu_carro_kmatual_TextView);
            itemSuporte.imgIcon = (ImageView) view.findViewById(R.id.meu_carro_ImageViewBackground);
            view.setTag(itemSuporte);
        } else {
            itemSuporte = (ItemSuporte) view.getTag();
        }

        ModelCar row = itens.get(position);

        // Every field is set on both branches, because a recycled row still holds the previous
        // car's values; INVISIBLE keeps the model line's space in the layout.
        if (!row.getModel().equals("")) {
            itemSuporte.txtModelo.setVisibility(View.VISIBLE);
            itemSuporte.txtModelo.setText(row.getModel());
        } else {
            itemSuporte.txtModelo.setVisibility(View.INVISIBLE);
        }

        // Needs setGroupCompany to have been called before any row is drawn.
        if (getGroupCompany().getUsePlate())
            itemSuporte.txtPlaca.setText(row.getLicense_plate());
        else
            itemSuporte.txtPlaca.setText(row.getChassi());

        if (!TextUtils.isEmpty(row.getOdometer()))
            itemSuporte.txtKM.setText(Util.numberFormat(row.getOdometer(), "#,###,###.##", 0, false) + " " + CustomTextUtil.getKmSufix());
        else
            itemSuporte.txtKM.setText("");

        if (!row.getCarPictureLocalPath().isEmpty())
            itemSuporte.imgIcon.setImageBitmap(Config.getPic(row.getCarPictureLocalPath()));
        else
            itemSuporte.imgIcon.setImageResource(R.drawable.car_placeholder);

        itemSuporte.id = row.getId().intValue();
        return view;
    }

    /**
     * Caches a row's child views so getView avoids repeated findViewById calls.
     */
    private class ItemSuporte {
        Integer id;
        ImageView imgIcon;
        TextView txtPlaca;
        TextView txtModelo;
        TextView txtKM;
    }

    public void setGroupCompany(GroupCompany groupCompany) {
        this.groupCompany = groupCompany;
    }

    public GroupCompany getGroupCompany() {
        return this.groupCompany;
    }
}
