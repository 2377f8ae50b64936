package com.br.belreren;

import android.content.Context;

/**
 * Logout calls clear() on a fresh instance of each model: car, client, twitter, events, dealer and
 * purchase proposal.
 */
public class LogoutModel {
    private Context context;


    /**
     * setContext must be called first, since every model receives getContext().
     */
    public void logout() {
        ModelCar carro = new ModelCar();
        carro.setContext(getContext());
        carro.clear();

        ModelClient cliente = new ModelClient();
        cliente.setContext(getContext());
        cliente.clear();

        ModelTwitter twitter = new ModelTwitter();
        twitter.setContext(getContext());
        twitter.clear();

        ModelEvents eventos = new ModelEvents();
        eventos.setContext(getContext());
        eventos.clear();

        ModelDealer concessionaria = new ModelDealer();
        concessionaria.setContext(getContext());
        concessionaria.clear();

        ModelPurchaseProposal proposta = new ModelPurchaseProposal();
        proposta.setContext(getContext());
        proposta.clear();
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
