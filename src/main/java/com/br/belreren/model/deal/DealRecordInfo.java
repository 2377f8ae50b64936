/*
 * Builds, once at construction, the lists a deal record screen needs. Gson turns one JSON response
 * into the interface description, its fields, its options and its test-drive reasons. The brand
 * ids from the local brand model become Brand objects. Each JSON part is parsed in its own try, so
 * a missing or malformed part leaves only that getter returning null while the others still load.
 * The getters return the stored lists themselves.
 */
package com.br.belreren.model.deal;

import android.content.Context;
import android.util.Log;

import com.br.belreren.ModelMarcas;
import com.br.belreren.gson.Brand;
import com.br.belreren.gson.DealInterface;
import com.br.belreren.gson.DealInterfaceAlternative;
import com.br.belreren.gson.DealInterfaceField;
import com.br.belreren.gson.EventDeal;
import com.br.belreren.gson.TestDriveReason;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Class to hold information used to fill lists on deal record screens.
 */
public class DealRecordInfo implements Serializable {

    private DealInterface dealInterface;
    private ArrayList<EventDeal> eventDealList;
    private ArrayList<DealInterfaceField> dealInterfaceFieldList;
    private ArrayList<DealInterfaceAlternative> dealInterfaceAlternativeList;
    private ArrayList<TestDriveReason> testDriveReasonList;
    private ArrayList<Brand> brandList;

    /**
     * A null JSON object sets all four parsed values to null rather than throwing, because each
     * access happens inside its own try. Brand loading sits outside any try.
     */
    public DealRecordInfo(JSONObject jsDealInterface, Context ctx) {
        dealInterface = getDealInterfaceFromJson(jsDealInterface);
        dealInterfaceFieldList = getDealInterfaceFieldFromJson(jsDealInterface);
        dealInterfaceAlternativeList = getDealInterfaceAlternativeFromJson(jsDealInterface);
        testDriveReasonList = getDealInterfaceTestDriveReasonFromJson(jsDealInterface);
        brandList = getBrandsFromDB(ctx);
    }

    public ArrayList<Brand> getBrandList() {
        return brandList;
    }

    public ArrayList<EventDeal> getEventDealList() {
        return eventDealList;
    }

    public DealInterface getDealInterface() {
        return dealInterface;
    }

    public ArrayList<DealInterfaceField> getDealInterfaceFieldList() {
        return dealInterfaceFieldList;
    }

    public ArrayList<DealInterfaceAlternative> getDealInterfaceAlternativeList() {
        return dealInterfaceAlternativeList;
    }

    public ArrayList<TestDriveReason> getTestDriveReasonList() {
        return testDriveReasonList;
    }

    private DealInterface getDealInterfaceFromJson(JSONObject jsDealInterface) {
        DealInterface dealInterface;
        try {
            Gson gson = new Gson();
            // Reads the nested "interface" object. getJSONObject throws when the key is missing or
            // does not hold an object; the catch logs that and yields null.
            dealInterface = gson.fromJson(jsDealInterface.getJSONObject("interface").toString(), DealInterface.class);
        } catch (Exception e) {
            Log.e("ERROR", "Deal interface from json " + e.getMessage());
            dealInterface = null;
        }
        return dealInterface;
    }

    private ArrayList<DealInterfaceField> getDealInterfaceFieldFromJson(JSONObject jsDealInterface) {
        ArrayList<DealInterfaceField> fields;
        try {
            // The anonymous TypeToken subclass keeps the element type at runtime. Gson builds an
            // ArrayList for a List target, which is what lets the result be assigned to an
            // ArrayList.
            Type type = new TypeToken<List<DealInterfaceField>>() {}.getType();
            fields = new Gson().fromJson(jsDealInterface.getJSONArray("fields").toString(), type);
        } catch (Exception e) {
            Log.e("ERROR", "Deal interface from json " + e.getMessage());
            fields = null;
        }
        return fields;
    }

    private ArrayList<DealInterfaceAlternative> getDealInterfaceAlternativeFromJson(JSONObject jsDealInterface) {
        ArrayList<DealInterfaceAlternative> alternatives;
        try {
            Type type = new TypeToken<List<DealInterfaceAlternative>>() {
            }.getType();
            // Options come from the "options" array: an empty array gives an empty list, and a
            // missing key gives null.
            alternatives = new Gson().fromJson(jsDealInterface.getJSONArray("options").toString(), type);
        } catch (Exception e) {
            Log.e("ERROR", "Deal interface from json " + e.getMessage());
            alternatives = null;
        }
        return alternatives;
    }

    private ArrayList<TestDriveReason> getDealInterfaceTestDriveReasonFromJson(JSONObject jsDealInterface) {
        ArrayList<TestDriveReason> reasons;
        try {
            Type type = new TypeToken<List<TestDriveReason>>() {
            }.getType();
            // Test-drive reasons come from the "testdrive" array and fail to null the same way as
            // the fields.
            reasons = new Gson().fromJson(jsDealInterface.getJSONArray("testdrive").toString(), type);
        } catch (Exception e) {
            Log.e("ERROR", "Deal interface from json " + e.getMessage());
            reasons = null;
        }
        return reasons;
    }

    /**
     * Each brand id string becomes one Brand with only its id set. No other brand data is loaded
     * here, and repeated ids give repeated Brand entries.
     */
    private ArrayList<Brand> getBrandsFromDB(Context ctx) {
        ArrayList<Brand> brands = new ArrayList<Brand>();

        ModelMarcas modelMarcas = new ModelMarcas();
        modelMarcas.setContext(ctx);

        List<String> marcas = modelMarcas.getMarcasArray();
        for (String idMarca : marcas) {
            Brand brand = new Brand();
            brand.setIdBrand(idMarca);

            brands.add(brand);
        }

        return brands;
    }

    public void loadEventDealList(String xmlEventDeals) {

    }
}
