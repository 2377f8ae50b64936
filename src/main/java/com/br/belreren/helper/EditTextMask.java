/*
 * Formats inputs with masks in which '#' takes one input character and every other character is
 * copied as a literal. unmask strips separators, mask applies a mask once, and buildWatcher
 * returns a TextWatcher that re-masks an EditText on every edit. The watcher writes the text back
 * itself, which fires onTextChanged again. Its isUpdating flag absorbs that second call and stores
 * the unmasked result in old for the next comparison.
 */
package com.br.belreren.helper;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public class EditTextMask {

    public final static String PHONE_MASK = "(##) #### #####";
    public final static String ODOMETER_MASK_WATCHER = "#.###.###";
    public final static String ODOMETER_MASK_FORMAT = "#,###,###.##";
    public final static String CPF_MASK = "###.###.###-##";
    public final static String CNPJ_MASK = "##.###.###/####-##";
    public final static String CEP_MASK = "#####-###";

    /**
     * Removes only '.', '-', '/', '(', ')', ',' and spaces; letters and other symbols stay. For
     * example, "(11) 2345 67890" becomes "11234567890".
     */
    public static String unmask(String s) {
        return s.replaceAll("[.]", "").replaceAll("[-]", "")
                .replaceAll("[/]", "").replaceAll("[(]", "")
                .replaceAll("[)]", "").replaceAll(" ", "").replaceAll(",", "");
    }

    /**
     * With PHONE_MASK, "11234567890" becomes "(11) 2345 67890". When the input runs out, the loop
     * stops at the next '#' but keeps the literals before it, so "1123" becomes "(11) 23".
     * Characters beyond the mask's '#' count are dropped.
     */
    public static String mask(String phone, String mask){
        String str = unmask(phone);
        // Input that is empty after unmasking returns "" with no literals.
        if(TextUtils.isEmpty(str)) return str;

        String result = "";
        int i = 0;
        for(char m : mask.toCharArray()){
            if(m != '#'){
                result += m;
                continue;
            }
            try{
                result += str.charAt(i);
            }catch(Exception e){
                break;
            }
            i++;
        }
        return result;
    }

    public static TextWatcher buildWatcher(final String mask, final EditText ediTxt) {
        return new TextWatcher() {
            boolean isUpdating;
            // The unmasked text after the last rewrite. A shorter str than old means the user
            // deleted a character.
            String old = "";
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = unmask(s.toString());
                String result = "";
                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }
                int i = 0;
                // Example with PHONE_MASK: old is "112" and the user deletes the "2", leaving str
                // "11". This builds "(11" rather than "(11) ".
                for (int m = 0; m < mask.length(); m++) {
                    char _m = mask.charAt(m);

                    if (_m != '#') {

                        // adding all signs
                        // except a sign right after the last char when the text got shorter
                        if (!(i == str.length() && str.length() < old.length()))
                            result += _m;
                        continue;
                    }

                    // adding the chars of the text in place of '#'
                    try {
                        result += str.charAt(i);
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }
                // Set once trailing literals have been removed. It triggers one extra removal of
                // the character before them.
                boolean isValue = false;

                // if the last char is a sign and the length didn't change,
                // remove the trailing signs and the char before them
                if(result.length() > 0) {
                    char _m = result.charAt(result.length() - 1);
                    // Deleting only a separator leaves the digits unchanged. For example,
                    // backspacing "(11) " to "(11)" keeps str at "11", so the rebuilt "(11) "
                    // loses ' ', ')' and then the '1' before them, ending as "(1".
                    while(isASign(_m) && str.length() == old.length()) {
                        result = result.substring(0, result.length() - 1);
                        if (result.length() == 0) break;
                        _m = result.charAt(result.length() - 1);
                        isValue = true;
                    }

                    if(result.length() > 0 && isValue)
                        result = result.substring(0, result.length() - 1);
                }

                // The flag must be set before setText, because setText calls onTextChanged again
                // synchronously. The cursor is then moved to the end.
                isUpdating = true;
                ediTxt.setText(result);
                ediTxt.setSelection(result.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        };
    }

    /**
     * The same characters that unmask strips.
     */
    public static boolean isASign(char c) {
        return (c == '.' || c == '-' || c == '/' || c == '(' || c == ')' || c == ',' || c == ' ');
    }
}
