/*
 * Enumerates the three deal kinds. Each pairs a string code, returned by toString, with an integer
 * code and a title read from string resources when the enum is first loaded.
 */
package com.br.belreren.model;

import android.content.res.Resources;

import com.br.belreren.CRMApp;
import com.br.belreren.main_app.R;

public class Deal {

    public enum dealType {
        DEAL_CAR_NEW("deal_car_new", 0, R.string.comprar_veiculo_novo), DEAL_CAR_USED("deal_car_used", 1, R.string.comprar_veiculo_seminovo), DEAL_CAR_SELL("deal_car_sell", 2, R.string.vender_meu_veiculo);
        private String stringValue;
        private String titleString;
        private int intValue;

        /**
         * Reads the application context during enum initialization, so CRMApp's context must exist
         * before any constant is first used. The title is stored once, so later locale changes do
         * not update it.
         */
        dealType(String toString, int value, int titleResId) {
            Resources res = CRMApp.getContext().getResources();
            stringValue = toString;
            intValue = value;
            titleString = res.getString(titleResId);
        }

        @Override
        public String toString() {
            return stringValue;
        }

        public int getIntValue() {
            return intValue;
        }

        public String getTitleString() {
            return titleString;
        }
    }
}
