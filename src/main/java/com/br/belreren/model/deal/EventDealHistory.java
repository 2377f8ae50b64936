/*
 * Deal event paired with the interface groups used to show it as history. The constructor copies
 * the registry interface id, order, event id and fields from an existing EventDeal and keeps the
 * given groups.
 */
package com.br.belreren.model.deal;

import com.br.belreren.gson.DealInterfaceGroup;
import com.br.belreren.gson.EventDeal;

import java.util.ArrayList;

public class EventDealHistory extends EventDeal {

    private ArrayList<DealInterfaceGroup> groups;

    public EventDealHistory(EventDeal eventDeal, ArrayList<DealInterfaceGroup> groups) {
        setIdRegistryInterface(eventDeal.getIdRegistryInterface());
        setOrder(eventDeal.getOrder());
        setIdEvent(eventDeal.getIdEvent());
        setFields(eventDeal.getFields());
        this.groups = groups;
    }

    public ArrayList<DealInterfaceGroup> getGroups() {
        return groups;
    }
}
