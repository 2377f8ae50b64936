package com.br.belreren.data.carexpenses;

import android.content.Context;

import com.br.belreren.ModelCar;

import java.util.List;

/**
 * Serves the client's cars with their repair totals. There is no local table for them, so every
 * call asks the web; the context is not needed.
 */
public class CarExpensesProxy {
    private String clientServerId;

    public CarExpensesProxy(Context context, String clientServerId) {
        this.clientServerId = clientServerId;
    }

    public List<ModelCar> getList() {
        return CarExpensesWeb.getList(clientServerId);
    }
}
