/*
 * Uses the same right-shifting number formatting as NumberTextWatcher, but puts a fixed symbol in
 * front of the written text and strips it before parsing. The watcher detaches itself while
 * rewriting the field, so its own setText does not run it again.
 */
package com.br.belreren.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

public class NumberTextWatcherCrm implements TextWatcher {

    private DecimalFormat df;
    private EditText et;
    private int decimalPlaces;
    private String symbol;

    /**
     * symbol is placed before every formatted value. pattern and casas act as in
     * NumberTextWatcher: ',' decimal mark, '.' grouping, exactly casas fraction digits.
     */
    public NumberTextWatcherCrm(EditText editText, String symbol, String pattern, int casas) {
        et = editText;
        this.symbol = symbol;
        decimalPlaces = casas;

        DecimalFormatSymbols s = new DecimalFormatSymbols(Locale.getDefault());
        s.setDecimalSeparator(',');
        s.setGroupingSeparator('.');
        df = new DecimalFormat(pattern, s);
        df.setDecimalSeparatorAlwaysShown(casas != 0);
        df.setMinimumFractionDigits(decimalPlaces);
        df.setMaximumFractionDigits(decimalPlaces);
    }

    //not used
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    //gets called after text is changed
    @Override
    public void afterTextChanged(Editable arg0) {
        et.removeTextChangedListener(this);

        try {
            // Every occurrence of the symbol is removed, not only the prefix. For example, with
            // "R$ " and casas 2, "R$ 1,234" becomes "1,234", then digits "1234". That parses to
            // 1234, which times 0.01 gives "R$ 12,34".
            String withoutSymbol = arg0.toString().replace(symbol, "");
            String withoutGrouping = withoutSymbol.replace(String.valueOf(df.getDecimalFormatSymbols().getGroupingSeparator()), "");
            String digits = withoutGrouping.replace(String.valueOf(df.getDecimalFormatSymbols().getDecimalSeparator()), "");
            // If the user clears all digits, parsing throws ParseException and the field keeps its
            // text, which may then have no symbol.
            Number n = df.parse(digits);
            if(decimalPlaces != 0) {
                String decimals = "0.";
                for (int i = 0; i < decimalPlaces - 1; i++) decimals += "0";
                decimals += "1";
                n = (n.doubleValue() * Double.parseDouble(decimals));
            }
            // The caret goes to the end because the whole text is replaced.
            et.setText(symbol + df.format(n));
            et.setSelection(et.getText().length());
        } catch (NumberFormatException nfe) {
        } catch (ParseException e) {
        }
        et.addTextChangedListener(this);
    }
}
