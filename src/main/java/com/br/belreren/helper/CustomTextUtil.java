/*
 * Returns mileage-related interface text from the app's string resources through
 * CRMApp.getContext(), so the application context must exist before any call. getKmAtualText and
 * getQuilometragemAtual read the same resource. getKmSufix returns the literal "km", and
 * replaceToCustomKm returns its input unchanged.
 */
package com.br.belreren.helper;

import com.br.belreren.CRMApp;
import com.br.belreren.main_app.R;

public class CustomTextUtil {

    public static String getKmAtualText() {
        return CRMApp.getContext().getText(R.string.quilometragem_atual).toString();
    }

    public static String getKmAtualDoisPontos() {
        return CRMApp.getContext().getText(R.string.km_atual_dois_pontos).toString();
    }

    public static String getKmAtual() {
        return CRMApp.getContext().getText(R.string.km_atual).toString();
    }

    public static String getQuilometragemAtual() {
        return CRMApp.getContext().getText(R.string.quilometragem_atual).toString();
    }

    public static String getKmSufix() {
        return "km";
    }

    public static String getKmRolled() {
        return CRMApp.getContext().getText(R.string.quilometros_rodados).toString();
    }

    public static String getUpdateKmUpperCase() {
        return CRMApp.getContext().getText(R.string.atualizar_km_uppercase).toString();
    }

    public static String getUpdateKmText() {
        return CRMApp.getContext().getText(R.string.meucarro_updatekm_message_dialog).toString();
    }

    public static String replaceToCustomKm(String text) {
        return text;
    }
}
