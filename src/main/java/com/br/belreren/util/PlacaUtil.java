/*
 * Validates and formats vehicle licence plates of the form three letters followed by either four
 * digits or digit, letter, two digits. extract uppercases the text and strips everything that is
 * not a letter or digit; the setter and mask both use it. isValid checks the stored plate against
 * placaRegex, and mask inserts the hyphen using maskText. createValueTextWatcher rebuilds an
 * EditText's content on each edit, following mask slot by slot, and then calls setEditTextKeyboard
 * to switch the keyboard to the kind of the next slot.
 */
package com.br.belreren.util;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlacaUtil {
    private String licencePlate;

    /**
     * Both forms are seven characters with no separator. For example, "ABC1234" and "ABC1D23"
     * match, while "ABC-1234" does not, which is why callers match the extracted form.
     */
    public static Pattern placaRegex = Pattern.compile("[A-Z]{3}(\\d[A-Z]\\d{2}|\\d{4})");

    /**
     * The '*' slot at position five accepts either a letter or a digit, which is what lets one
     * mask cover both plate forms.
     */
    public static String mask = "AAA-9*99";
    /*
     * 9 -> placa número
     * a -> caractere alfabético minúsculo
     * A -> caractere alfabético MAIÚSCULO
     * * -> caractere misturado (letra ou número)
     */
    public static String maskText = "###-####";
    /*
     * ### -> Começa com 3 letras
     * ANTIGAS: #### -> 4 números
     * MERCOSUL: 1 numero / 1 letra / 2 numeros
     */


    public PlacaUtil() {
        super();
    }

    public PlacaUtil(String licencePlate) {
        super();

        this.setLicencePlate(licencePlate);
    }


    public boolean isValid(){
        // The plate was already passed through extract by the setter, so a plate set as "abc-1234"
        // is tested as "ABC1234" and matches.
        Matcher matcher = placaRegex.matcher(getLicencePlate());
        return matcher.matches();
    }

    private String extract(String text){
        return text.toUpperCase().replaceAll("[^a-zA-Z0-9]", "");
    }

    /**
     * Only the count of characters is masked, not their kinds. For example, "abc1d23" becomes
     * "ABC-1D23" and "ab" stays "AB". Input longer than seven characters is cut, because the loop
     * ends after the seventh '#'.
     */
    public String mask(String text){
        text = extract(text);

        if(TextUtils.isEmpty(text)) return text;

        String maskedText = "";
        int maskFill = 0;

        for (char maskChar: maskText.toCharArray()){
            if(maskChar != '#')
                maskedText += maskChar;
            else {
                try {
                    // When the text runs out, charAt throws and the partial result is returned.
                    // The separator is already appended by then, so "abc" becomes "ABC-".
                    maskedText += text.charAt(maskFill++);
                } catch (Exception e) {
                    return maskedText;
                }
            }
        }
        return maskedText;
    }

    public void setLicencePlate(String licencePlate) {
        this.licencePlate = extract(licencePlate);
    }

    public String getLicencePlate() {
        return licencePlate;
    }

    public TextWatcher createValueTextWatcher(final EditText ediTxt) {
        return new TextWatcher() {
            // Set just before the watcher's own setText, so that the nested onTextChanged that
            // setText triggers returns at once and clears the flag.
            boolean isUpdating;
            String old = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                String value = s.toString();
                String mascara = "";
                String dados = "";

                dados = value.replaceAll("[^a-zA-Z0-9]", "");

                if (isUpdating) {
                    isUpdating = false;
                    return;
                }

                // Clearing the field puts the cursor at slot zero, an 'A', so setEditTextKeyboard
                // switches to the capitals text keyboard.
                if(TextUtils.isEmpty(dados)) {
                    isUpdating = true;
                    ediTxt.setText(dados);
                    setEditTextKeyboard(ediTxt);
                    old = dados;
                    return;
                }

                int index = 0;
                // A separator is added as soon as the slot before it is filled. For example,
                // "abc1" gives "ABC-1". A character of the wrong kind ends the loop and drops
                // everything after it, so "ab1" gives "AB".
                for (int i = 0; i < mask.length(); i++) {
                    char m = mask.charAt(i);

                    // verifica se eh caractere da mascara
                    if (m != '9' && m != 'A' && m != 'a' && m != '*') {
                        mascara += m;
                    } else { // insere caractere digitado
                        if (dados.length() <= index) break;

                        String letter = "";
                        if (m == '9')
                            letter = String.valueOf(dados.charAt(index));
                        else if (m == 'A' || m == 'a')
                            letter = String.valueOf(dados.charAt(index));
                        else if (m == '*')
                            letter = String.valueOf(dados.charAt(index));

                        // verifica se eh alfabetico se tem letra cinza
                        if (m == '9' && TextUtils.isDigitsOnly(letter)) {
                            mascara += letter;

                        } else if (m == 'A' || m == 'a'){

                            if (Character.isLetter(dados.charAt(index))) {
                                letter = String.valueOf(dados.charAt(index));
                                letter = m == 'A' ? letter.toUpperCase() : letter;
                                mascara += letter;

                            } else break;

                        } else if (m == '*'){

                            letter = String.valueOf(dados.charAt(index));
                            if(Character.isLetter(dados.charAt(index)) || TextUtils.isDigitsOnly(letter))
                                mascara += letter.toUpperCase();
                            else break;

                        } else break;

                        index++;
                    }
                }

                // ao apagar, remove os separadores finais junto com o caractere anterior
                if (mascara.length() > 0 && before > count) {
                    char m = mask.charAt(mascara.length() - 1);
                    boolean delete = false;
                    while (!(m == '9' || m == 'A' || m == 'a' || m == '*')) {

                        mascara = mascara.substring(0, mascara.length() - 1);

                        m = mask.charAt(mascara.length() - 1);

                        delete = true;

                    }
                    if (delete)
                        mascara = mascara.substring(0, mascara.length() - 1);
                }
                // setText is skipped when the rebuilt text already equals the field; otherwise the
                // cursor is moved to the end of the new text.
                if (!mascara.equals(value)) {
                    isUpdating = true;
                    ediTxt.setText(mascara);
                    ediTxt.setSelection(mascara.length());
                }
                setEditTextKeyboard(ediTxt);
                old = mascara;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Picks the keyboard from the mask slot at the current text length, skipping separators. For
     * example, at length 3 or 4 the next slot is mask[4], '9', which gives the numeric keyboard,
     * and at length 5 the '*' slot gives the capitals text keyboard. At full length, or for an 'a'
     * slot, the input type is left unchanged.
     */
    private void setEditTextKeyboard(final EditText ediTxt) {
        int index = ediTxt.length();
        char m;

        if(mask.length() > index) {
            m = mask.charAt(index);

            while(!(m == '9' || m == 'A' || m == 'a' || m == '*')){
                if(mask.length() > ++index) m = mask.charAt(index);
                else return;
            }

            if (m == '9') { // numerico
                if (ediTxt.getInputType() != InputType.TYPE_CLASS_NUMBER)
                    ediTxt.setInputType(InputType.TYPE_CLASS_NUMBER); // NUM
            } else if (m == 'A' || m == '*' ) {
                if (ediTxt.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)) // LETRA MAIUSCULA
                    ediTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            }
        }
    }
}
