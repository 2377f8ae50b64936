package com.br.belreren.data.whatsappContact;

import com.br.belreren.Config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the group's WhatsApp contacts from GET /whatsapp_contacts/retornaLista/, a JSON array of
 * {"WhatsappContact":{"name","number","company_name"}} ordered by company. Nothing is cached, and
 * a failed request or reply throws.
 */
public class WhatsappContactProxy {
    private static final String LIST_REQUEST = "/whatsapp_contacts/retornaLista/";

    public List<WhatsappContact> getList() throws Exception {
        List<WhatsappContact> list = new ArrayList<WhatsappContact>();
        JSONArray array = new JSONArray(Config.sendGet(LIST_REQUEST));
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i).getJSONObject("WhatsappContact");
            WhatsappContact contact = new WhatsappContact();
            contact.setName(json.getString("name"));
            contact.setNumber(json.getString("number"));
            contact.setCompanyName(json.getString("company_name"));
            list.add(contact);
        }
        return list;
    }
}
