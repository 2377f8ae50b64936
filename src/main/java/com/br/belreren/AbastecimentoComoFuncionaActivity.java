/*
 * Shows the fill-up help text, read from a string resource and rendered as HTML, with a close
 * button that, like the back key, ends the screen with a slide animation.
 */
package com.br.belreren;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.br.belreren.main_app.R;

public class AbastecimentoComoFuncionaActivity extends AppCompatActivity {
    TextView lblHowItWorks;
    Button btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abastecimento_como_funciona);

        lblHowItWorks = (TextView) findViewById(R.id.lblHowItWorks);
        btnClose = (Button) findViewById(R.id.btnClose);

        populateObjects();
    }

    @Override
    public void onBackPressed() {
        finishThisActivity();
    }

    private void finishThisActivity() {
        this.finish();
        overridePendingTransition(R.anim.left_slide_in,
                R.anim.right_slide_out);
    }

    /**
     * Html.fromHtml turns the resource's markup into styled text; the close button shares
     * finishThisActivity with the back key, so both use the same exit transition.
     */
    private void populateObjects() {
        lblHowItWorks.setText(Html.fromHtml(getString(R.string.como_funciona_descricao)));

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishThisActivity();
            }

        });
    }
}
