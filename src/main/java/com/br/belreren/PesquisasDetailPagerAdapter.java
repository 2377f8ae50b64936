/*
 * Builds one page per survey question for a ViewPager, each showing the question, a progress label
 * and an input picked by question type: a list of alternatives (single or multiple choice), a 0 to
 * 10 grade picker in half steps, or a free-text field. Each page keeps its own list of clicked
 * positions, captured by its listeners. The next button checks required answers, then reports the
 * positions, the question's order minus one and a text answer to the listener. The back button
 * reports the page position.
 */
package com.br.belreren;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.List;

public class PesquisasDetailPagerAdapter extends PagerAdapter {
    private List<PesquisasDetailListViewItem> itens;
    private LayoutInflater mInflater;
    private Boolean solicitaMotivoResultado;
    private int alternativaIndex;
    /**
     * Receives answers and back clicks; the constructor casts the Context to this type, so the
     * Context must implement it or construction throws ClassCastException.
     */
    OpcoesDialogListener mListener;
    Context context;
    /**
     * Reassigned on every instantiateItem, so it only refers to the latest page's adapter; each
     * page's ListView keeps its own.
     */
    private ArrayAdapter<String> simpleAdapter = null;

    /**
     * onDialogClick gets the chosen positions (a single -1 when none), the question's order minus
     * one, and the typed text, the chosen grade or "" for choice questions; onVoltarClick gets the
     * page position.
     */
    public static interface OpcoesDialogListener {
        public void onDialogClick(List<Integer> indexes, int fatherIndex, String resposta);

        public void onVoltarClick(int fatherIndex);
    }

    public PesquisasDetailPagerAdapter(Context context, List<PesquisasDetailListViewItem> itens) {
        this.itens = itens;
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast throws ClassCastException unless the Context implements OpcoesDialogListener.
        mListener = (OpcoesDialogListener) context;
    }

    @Override
    public int getCount() {
        return itens.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page view itself, so a view matches its object only
        // by identity.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View v = mInflater.inflate(R.layout.pesquisas_detail_listview_item, container, false);
        final PesquisasDetailListViewItem item = itens.get(position);

        // Belongs to this page only. A page that is destroyed and built again starts with an empty
        // list, so earlier clicks on it are lost.
        final List<Integer> respostas = new ArrayList<>();
        respostas.clear();

        TextView txtPergunta = (TextView) v.findViewById(R.id.txtPergunta);
        TextView progressoLabel = (TextView) v.findViewById(R.id.pesquisa_progressoLabel);
        final ListView lstAlternativas = (ListView) v.findViewById(R.id.pesquisas_alternativas_ListView);
        final NumberPicker numberPicker = (NumberPicker) v.findViewById(R.id.numberPicker);
        final EditText txtResposta = (EditText) v.findViewById(R.id.txtResposta);
        final TextView txtRespostaObrigatoria = (TextView) v.findViewById(R.id.txtRespostaObrigatoria);
        Button btnAnterior = (Button) v.findViewById(R.id.pesquisa_voltar_Button);
        Button btnProximo = (Button) v.findViewById(R.id.pesquisa_avancar_Button);

        btnAnterior.setVisibility(View.VISIBLE);

        if (item.isObrigatoria()) {
            txtRespostaObrigatoria.setVisibility(View.VISIBLE);
        }

        // The first question has no previous one, so its back button is hidden.
        if(position ==0){
            btnAnterior.setVisibility(View.GONE);
        }

        // On the third of ten pages this passes 3 and 10 to the format string.
        progressoLabel.setText(CRMApp.getContext().getResources().getString(
            R.string.pergunta_n_de_n,
            position + 1,
            getCount()
         ));

        // When a reason for the result is asked, the list shows the reasons of the alternative at
        // this index, always as single choice; an index outside getAlternativasItens makes get
        // throw IndexOutOfBoundsException.
        if (item.isSolicitaMotivoResultado()) {
            int motivoIndex = item.getAlternativaMotivoResultadoIndex();

            PesquisasDetailAlternativa pesquisasDetailAlternativa =
                    item.getAlternativasItens().get(motivoIndex);

            simpleAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_list_item_multiple_choice, pesquisasDetailAlternativa.getMotivos());

            lstAlternativas.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            //Carrega o arrayAdapter com as alternativas
            // dentro do ListView
            simpleAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_list_item_multiple_choice, item.getAlternativas());

            // Multiple answer allows many ticked rows, while single answer and satisfaction allow
            // one. Any other type keeps the ListView's default mode, and text and grade questions
            // hide the list below.
            if (item.getTipoPergunta().equals("MULTIPLA_RESPOSTA")) {
                //Habilita as alternativas com o chack box
                lstAlternativas.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }
            if (item.getTipoPergunta().equals("UNICA_RESPOSTA") || item.getTipoPergunta().equals("SATISFACAO")) {

                //Habilita as alternativas com o chack box
                lstAlternativas.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }
        }

        if (simpleAdapter != null) {
            //Seta o adapter
            lstAlternativas.setAdapter(simpleAdapter);

            //Update
            simpleAdapter.notifyDataSetChanged();
        }

        // A grade question replaces the list with the number picker.
        if (item.getTipoPergunta().equals("SATISFACAO_NOTA")) {

            lstAlternativas.setVisibility(View.GONE);
            numberPicker.setVisibility(View.VISIBLE);

            List<String> numbers = new ArrayList<>();

            double initialValue = 0;

            // Notas de 0 a 10 em passos de 0.5
            for (int i = 0; i < 20; i++) {
                numbers.add(String.valueOf(initialValue));
                initialValue = initialValue + 0.5;
            }
            // After 20 steps of 0.5 the value is 10.0, added last, so there are 21 labels "0.0" to
            // "10.0". Picker values 0 to 20 index them: value 7 shows "3.5".
            numbers.add(String.valueOf(initialValue));


            numberPicker.setMaxValue(numbers.size() - 1);
            numberPicker.setMinValue(0);
            numberPicker.setDisplayedValues(numbers.toArray(new String[0]));

            // Without wrapping, the wheel stops at 0.0 and 10.0.
            numberPicker.setWrapSelectorWheel(false);

        }

        if (item.getTipoPergunta().equals("TEXTO")) {
            lstAlternativas.setVisibility(View.GONE);
            txtResposta.setVisibility(View.VISIBLE);

        }

        // Unticks every row the list reports as checked, so the page opens with nothing marked;
        // getCheckedItemPositions returns null when the list has no choice mode, hence the check.
        SparseBooleanArray checkedItemPositions = lstAlternativas.getCheckedItemPositions();
        if (checkedItemPositions != null) {
            for (int i = 0; i < checkedItemPositions.size(); i++) {
                //Estado do check
                boolean check = checkedItemPositions.get(checkedItemPositions.keyAt(i));
                //Verifica se está checado
                if (check) {
                    //Pega o posicao clicado
                    int posicao = checkedItemPositions.keyAt(i);
                    //Desmarca
                    lstAlternativas.setItemChecked(posicao, false);
                }
            }
        }

        txtPergunta.setText(item.getPergunta()); //Pergunta
        // The page must be in the container before it is returned, as PagerAdapter expects.
        container.addView(v);

        // For every type except multiple answer, a click replaces the previous answer. For
        // multiple answer, a click adds its position, and a click on a ticked row removes it.
        lstAlternativas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (!item.getTipoPergunta().equals("MULTIPLA_RESPOSTA"))
                    respostas.clear();

                // The Integer cast makes remove match by value, not by index. With multiple
                // answer, clicks on 2, 4 and 2 leave [4]; for the other types the list was just
                // cleared, so the position is always added.
                if (!respostas.remove((Integer) pos))
                    respostas.add(pos);
            }
        });

        btnProximo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A required choice question needs at least one click and a required text question
                // needs non-empty text; otherwise the click returns and the page stays. Grade
                // questions are not checked.
                if (item.isObrigatoria()) {
                    if (item.getTipoPergunta().equals("MULTIPLA_RESPOSTA") ||
                            item.getTipoPergunta().equals("UNICA_RESPOSTA") ||
                            item.getTipoPergunta().equals("SATISFACAO")) {
                        if (respostas.size() == 0) {
                            return;
                        }
                    } else if (item.getTipoPergunta().equals("TEXTO")) {
                        if (txtResposta.getText().toString().equals("")) {
                            return;
                        }
                    }
                }

                // -1 stands for "no alternative chosen". Text and grade questions always get it,
                // because their list is hidden and cannot be clicked.
                if (respostas.size() == 0) {
                    respostas.add(-1);
                }

                if (item.getTipoPergunta().equals("TEXTO")) {
                    Util.hideKeyboard(context, txtResposta);

                    // Order 3 is reported as index 2.
                    mListener.onDialogClick(respostas,
                            item.getOrdem() - 1, txtResposta.getText().toString());
                } else if (item.getTipoPergunta().equals("SATISFACAO_NOTA")) {

                    Log.w("NUMBER PICKER", numberPicker.getDisplayedValues()[numberPicker.getValue()]);

                    Util.hideKeyboard(context, numberPicker);

                    // The answer is the label at the picker's value; value 15 sends "7.5".
                    mListener.onDialogClick(respostas,
                            item.getOrdem() - 1, numberPicker.getDisplayedValues()[numberPicker.getValue()]);
                } else {
                    // Choice questions send empty text; their answer is the positions in
                    // respostas.
                    mListener.onDialogClick(respostas,
                            item.getOrdem() - 1, "");
                }
            }
        });

        btnAnterior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the page position, not order minus one as the next button does.
                mListener.onVoltarClick(position);

            }
        });

        v.setTag(item);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem added and returned.
        container.removeView((LinearLayout) object);
    }

}
