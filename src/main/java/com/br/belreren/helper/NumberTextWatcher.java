/*
 * Keeps an EditText formatted as a fixed-point number with ',' as the decimal mark and '.' for
 * grouping; each typed digit shifts in from the right. After each change it strips both
 * separators, parses the rest as a whole count of the smallest unit, scales it by 10^-casas and
 * writes back the formatted value. It removes itself as a listener around its own setText so the
 * rewrite does not trigger it again.
 */
package com.br.belreren.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

public class NumberTextWatcher implements TextWatcher {

    private DecimalFormat df;
    private EditText et;
    private int decimalPlaces;

    /**
     * pattern is a DecimalFormat pattern, which always uses ',' for grouping and '.' for decimals.
     * The replaced symbols make the output use '.' and ',' instead. casas fixes the exact number
     * of fraction digits.
     */
    public NumberTextWatcher(EditText editText, String pattern, int casas) {
        et = editText;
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
            String withoutGrouping = arg0.toString().replace(String.valueOf(df.getDecimalFormatSymbols().getGroupingSeparator()), "");
            String digits = withoutGrouping.replace(String.valueOf(df.getDecimalFormatSymbols().getDecimalSeparator()), "");
            // With casas 2 and a pattern such as "#,##0.00", typing "4" after "1,23" gives digits
            // "1234". That parses to 1234, which times 0.01 is 12.34, shown as "12,34". A field
            // left with no digits throws ParseException, and the text stays as typed.
            Number n = df.parse(digits);
            if(decimalPlaces != 0) {
                // Builds the factor as a string: "0.1" for 1, "0.01" for 2, "0.001" for 3.
                String decimals = "0.";
                for (int i = 0; i < decimalPlaces - 1; i++) decimals += "0";
                decimals += "1";
                n = (n.doubleValue() * Double.parseDouble(decimals));
            }
            // Formatting rounds the double product back to exactly casas fraction digits.
            et.setText(df.format(n));
            et.setSelection(et.getText().length());

        } catch (NumberFormatException nfe) {
        } catch (ParseException e) {
        }

        // Re-attached outside the try, so the watcher stays active even when parsing fails.
        et.addTextChangedListener(this);
    }
}
