/*
 * Builds one pager page per car, with a plate or chassis field, the model name, the formatted
 * odometer, an ownership switch and a next button. The hosting context must implement
 * MeuVeiculoPagerListener, because the next button only forwards to it and the host decides what
 * the tap does. The view fields are reassigned by each instantiateItem call, so they point at the
 * last page inflated, not at the page on screen. In plate mode a text watcher inserts a dash after
 * three characters and switches the keyboard between text and numbers.
 */
package com.br.belreren;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.helper.NumberTextWatcher;
import com.br.belreren.main_app.R;

import java.util.List;

public class MeuVeiculoTourPagerAdapter extends PagerAdapter {

    /**
     * This is the same list the activity holds, so page positions equal list indices.
     */
    private List<ModelCar> itens;

    private LayoutInflater mInflater;
    private Context context;
    private Switch swIsMine;
    private Button btnNextCar;
    private EditText txtLicensePlate;
    private EditText txtOdometer;

    private GroupCompany groupCompany;

    /**
     * Interface para tratar o click do adapter.
     */
    public interface MeuVeiculoPagerListener {
        public void onNextClick();
    }

    private MeuVeiculoPagerListener meuVeiculoPagerListener;

    /**
     * Construtor padrão
     * @param context
     */
    public MeuVeiculoTourPagerAdapter(Context context, List<ModelCar> itens, GroupCompany groupCompany) {
        super();
        this.itens = itens;
        this.context = context;
        this.mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // A context that doesn't implement the listener makes this cast throw a
        // ClassCastException.
        this.meuVeiculoPagerListener  = (MeuVeiculoPagerListener) context;
        this.groupCompany = groupCompany;
    }

    @Override
    public int getCount() {

        return itens.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // Pages are matched by identity. The cast requires the item layout's root to be a
        // LinearLayout, as does destroyItem.
        return view == ((LinearLayout) object);
    }

    /**
     * Cria a view do item.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = mInflater.inflate(R.layout.meu_veiculo_tour_pager_item, container, false);

        txtLicensePlate = (EditText) v.findViewById(R.id.txtLicensePlate);

        ModelCar carItem = this.itens.get(position);

        // A null company is treated as plate mode.
        if(groupCompany == null || groupCompany.getUsePlate()) {
            txtLicensePlate.setText(carItem.getLicense_plate());
            // A stored value locks the field, so only empty plates can be typed.
            if(!carItem.getLicense_plate().equals("")) txtLicensePlate.setEnabled(false);
            populateTextChangedListener();
        } else {
            TextView tvPlaca = (TextView) v.findViewById(R.id.tvPlaca);
            tvPlaca.setText(R.string.chassi);
            txtLicensePlate.setHint(R.string.chassi);
            txtLicensePlate.setText(carItem.getChassi());
            if(!carItem.getChassi().equals("")) txtLicensePlate.setEnabled(false);
            // This sets the chassis field to upper-case characters, and no dash watcher is added
            // for it.
            txtLicensePlate.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }


        TextView lblModel = (TextView) v.findViewById(R.id.lblModel);

        txtOdometer = (EditText) v.findViewById(R.id.txtOdometer);
        txtOdometer.addTextChangedListener(new NumberTextWatcher(txtOdometer, "#,###,###.##", 0));

        swIsMine = (Switch) v.findViewById(R.id.swIsMine);

        btnNextCar = (Button) v.findViewById(R.id.btnNextCar);

        lblModel.setText(carItem.getModel());

        // This uses the same pattern with 0 decimals as the watcher above, so the starting text
        // matches what typing produces.
        String odometer_formatted = Util.numberFormat(carItem.getOdometer(), "#,###,###.##", 0, false);
        txtOdometer.setText(odometer_formatted);

        // Binds the button just read from this page.
        defineButtonListener();

        container.addView(v);

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);

    }

    private void defineButtonListener(){
        // The click carries no position. The listener works out which page it came from.
        btnNextCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meuVeiculoPagerListener.onNextClick();
            }
        });
    }

    private void populateTextChangedListener(){
        // The watcher keeps its own page's field, as txtLicensePlate moves on to the next page inflated.
        final EditText field = txtLicensePlate;
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The dash is added only when the input type is exactly caps text. After "ABC" it
                // appends "-" and switches to numbers. The append runs the watcher again at length
                // 4, so neither branch fires.
                if(s.length() == 3 && field.getInputType() == (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS + InputType.TYPE_CLASS_TEXT)){
                    s.append("-");
                    field.setInputType(InputType.TYPE_CLASS_NUMBER);
                }

                // Deleting the dash from "ABC-" leaves 3 characters while the field is numeric, so
                // the keyboard goes back to caps text.
                if(s.length() == 3 && field.getInputType() == InputType.TYPE_CLASS_NUMBER){
                    field.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS + InputType.TYPE_CLASS_TEXT);
                }

                Log.w("TEXT:", s.toString());
            }
        });
    }
}
