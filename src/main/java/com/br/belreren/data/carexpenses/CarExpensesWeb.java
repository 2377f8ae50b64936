/*
 * Fetches a company's cars, a car's service orders and one order's details from the server, and
 * turns the JSON into ModelCar, CarService and CarServiceDetail objects for display. getList and
 * getOficinasFor each send a GET built from a path constant plus ids, then map every array element
 * through getItemFromJson or getCarServiceFromJson. getDetailsFor returns one order's raw JSON,
 * whose parts getDetailList, getProblemList, getRequestList and getServiceList flatten into
 * label/value rows. Those rows come from field tables that pair a JSON key with a localized label,
 * and addItensToList formats each value by the prefix of its key. Failures are logged: the list
 * fetchers return whatever was parsed before the error, while getDetailsFor and the row builders
 * return null.
 */
package com.br.belreren.data.carexpenses;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.br.belreren.CRMApp;
import com.br.belreren.Config;
import com.br.belreren.ModelCar;
import com.br.belreren.ModelDealer;
import com.br.belreren.Util;
import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and no state is kept between calls, so the methods can be called in any
 * order; only the detail builders expect the object returned by getDetailsFor.
 */
public class CarExpensesWeb {
    /**
     * Each path is completed by appending ids separated by "/", and the host part is supplied by
     * Config.
     */
    private static final String LIST_REQUEST = "/HistoricoServicos/retornaLista/";
    private static final String REPAIRS_REQUEST = "/HistoricoServicos/getOficinasFor/";
    private static final String DETAILS_REQUEST = "/HistoricoServicos/getDetailsFor/";

    /**
     * For empresaId "12" the request is "/HistoricoServicos/retornaLista/12". A failure partway
     * through the loop ends parsing, and the cars already added are still returned, so an empty
     * list can mean no cars or a failed request.
     */
    public static List<ModelCar> getList(String empresaId) {
    	List<ModelCar> list = new ArrayList<ModelCar>();
        String jsonString;
    	try {
    		String requestString = LIST_REQUEST + empresaId;
    		jsonString = Config.sendGet(requestString);

            JSONArray jsonArray = new JSONArray(jsonString);

    		for (int i = 0; i < jsonArray.length(); i++) {
    			JSONObject object = jsonArray.getJSONObject(i);
    			list.add(getItemFromJson(object));
    		}
    	} catch (Exception error) {
    		Log.e("ERRO", "Car Expenses GetList: " + error.getMessage());
    	}

    	return list;
    }

    /**
     * A JSON null arrives from getString as the text "null" and is stored as "", so setters never
     * receive that text. Every plain field key must exist or JSONException is thrown, whereas
     * "picture" and "totalRepairs" are optional.
     */
    public static ModelCar getItemFromJson(JSONObject object) throws JSONException {
		ModelCar carro = new ModelCar();
        carro.setServer_id(object.getLong("id"));
		carro.setLicense_plate((object.getString("license_plate").equals("null")) ? "" : object.getString("license_plate"));
        carro.setModel((object.getString("model").equals("null")) ? "" : object.getString("model"));
        carro.setColor((object.getString("color").equals("null")) ? "" : object.getString("color"));
        carro.setOdometer((object.getString("odometer").equals("null")) ? "" : object.getString("odometer"));
        carro.setAno_modelo((object.getString("ano_modelo").equals("null")) ? "" : object.getString("ano_modelo"));
        carro.setAno_fabricacao((object.getString("ano_fabricacao").equals("null")) ? "" : object.getString("ano_fabricacao"));
        carro.setMarca((object.getString("marca").equals("null")) ? "" : object.getString("marca"));
        carro.setEfficiency((object.getString("efficiency").equals("null")) ? "" : object.getString("efficiency"));
        carro.setChassi((object.getString("chassi").equals("null")) ? "" : object.getString("chassi"));

		if (object.has("picture")) {
			String name = (object.getString("picture").equals("null")) ? "" : object.getString("picture");
			if (!TextUtils.isEmpty(name)) {
				// The file name is joined to the remote pictures base with "/", so a name
				// "car.jpg" becomes the base URL followed by "/car.jpg".
				carro.setCarPictureRemoteName(Config.urlRemotePictures + "/" + name);
			}
		}

        if (object.has("totalRepairs")) {
            // The total is stored as formatted text with two decimal digits and no currency
            // symbol, not as a number.
            carro.setTotalRepairs(
                    Util.numberFormat(object.getDouble("totalRepairs"), "###,###.##", 2, false)
            );
        }

        return carro;
	}

    /**
     * Builds one service order summary. The title is set only when the department is present, and
     * the category is appended after a space only in that case. When the department is null the
     * title is left unset even if a category exists.
     */
    public static CarService getCarServiceFromJson(JSONObject object) throws JSONException {
        CarService carService = new CarService();
        if (!object.getString("descricaoDepartamento").equals("null")) {
            String serviceString = object.getString("descricaoDepartamento");
            if (! object.getString("descricaoCategoria").equals("null")) {
                serviceString += " " + object.getString("descricaoCategoria");
            }
            carService.setTitleService(Util.capitalizer(serviceString));
        }
        String strStatus = object.getString("status");
        carService.setStatusService(Util.capitalizer(strStatus));
        object.getString("valorItem");
        carService.setAmountItens(
                Util.numberFormat(object.getDouble("valorItem"), "###,###.##", 2, false)
        );
        object.getString("valorServico");
        carService.setAmountServices(
                Util.numberFormat(object.getDouble("valorServico"), "###,###.##", 2, false)
        );
        // The sum is taken from the raw doubles before formatting, for example 150.0 + 49.9 gives
        // 199.9, which is then formatted like the two parts.
        carService.setAmountSum(
                Util.numberFormat(
                        object.getDouble("valorServico") + object.getDouble("valorItem"),
                        "###,###.##",
                        2, // Decimal digits
                        false // No symbol
                )
        );

        // The raw status is compared before capitalization, so only the exact value "ENCERRADA"
        // gets a date. A null closing date is passed on as 0.
        if (strStatus.equals("ENCERRADA")) {
            carService.setDateService(
                    Util.getStringDateFromDateLong(
                        object.getString("dataEncerrada").equals("null") ?
                                0 : object.getLong("dataEncerrada")
                    )
            );
        }

        carService.setUrlAccess(object.getString("_url"));

        // The nested key object must be present. Its idEmpresa is read as a string for the order
        // and again as a long for the dealer lookup below.
        JSONObject primaryKey = object.getJSONObject("primaryKey");
        carService.setIdEmpresa(primaryKey.getString("idEmpresa"));
        carService.setIdRelacionamentoOS(primaryKey.getString("idRelacionamentoOS"));
        carService.setDataEmissao(primaryKey.getString("dataEmissao"));
        carService.setNumberOS(primaryKey.getString("numeroOS"));

        // The company name comes from locally stored dealer data looked up through the app
        // context, not from this response.
        ModelDealer modelDealer = new ModelDealer();
        modelDealer.setContext(CRMApp.getContext());
        modelDealer.setEmpresa_id(primaryKey.getLong("idEmpresa"));
        modelDealer.readByEmpresaId();
        carService.setCompanyName(
            Util.capitalizeFirstOnly(
                modelDealer.getName()
            )
        );

        return carService;
    }

    /**
     * For service "a", company "3" and car "7" the request is
     * "/HistoricoServicos/getOficinasFor/a/3/7/true". Errors are handled as in getList, returning
     * the orders parsed so far.
     */
    public static List<CarService> getOficinasFor(String serviceString, String empresaIdString,
                                    String carIdString) {
        List<CarService> list = new ArrayList<>();
        String jsonString;
        try {
            String requestString = REPAIRS_REQUEST + serviceString + "/"
                    + empresaIdString + "/" + carIdString + "/true";
            jsonString = Config.sendGet(requestString);

            JSONArray jsonArray = new JSONArray(jsonString);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                list.add(getCarServiceFromJson(object));
            }
        } catch (Exception error) {
            Log.e("ERRO", "Car Service getOficinasFor: " + error.getMessage());
        }

        return list;
    }

    /**
     * The service's access URL is sent as the "endpoint" parameter of the company's details
     * request. The result is null if the download or the JSON parsing fails, so callers must check
     * for it.
     */
    public static JSONObject getDetailsFor(String empresaIdString, String urlAccess) {
        JSONObject results = null;

        try {
            String requestString = DETAILS_REQUEST + empresaIdString;
            String[] paramNames = {"endpoint"};
            String[] paramValues = {urlAccess};
            String jsonString = Config.downloadUrl(requestString, paramNames, paramValues);

            results = new JSONObject(jsonString);
        } catch (Exception error) {
            Log.e("ERRO", "Car Service getDetailsFor: " + error.getMessage());
        }

        return results;
    }

    /**
     * Because addItensToList catches its own exceptions, a bad field only cuts the rows short.
     * This catch yields null only when building the field table itself fails.
     */
    public static ArrayList<CarServiceDetail> getDetailList(JSONObject jsonObject) {
	    ArrayList<CarServiceDetail> list = new ArrayList<>();

        try {
            addItensToList(detailsFields(), jsonObject, list);
        } catch (Exception error){
            Log.e("ERRO", "Car Service getDetailList: " + error.getMessage());
            return null;
        }

        return list;
    }

    /**
     * Each problem becomes an unlabeled row numbered from 1, for example "1. Ruído no motor" for
     * the first entry.
     */
    public static ArrayList<CarServiceDetail> getProblemList(JSONArray jsonArray) {
        ArrayList<CarServiceDetail> list = new ArrayList<>();

        try {
            CRMApp.getContext();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                list.add(
                        new CarServiceDetail(
                                "",
                                (i + 1) + ". "
                                        + Util.capitalizeFirstOnly(jsonObject.getString("problema"))
                        )
                );
            }
        } catch (Exception error) {
            Log.e("ERRO", "Car Service getProblemList: " + error.getMessage());
            return null;
        }

        return list;
    }

    /**
     * Each request item is preceded by a title row reading the localized "item" text, so two items
     * give title, rows, title, rows.
     */
    public static ArrayList<CarServiceDetail> getRequestList(JSONArray jsonArray) {
        ArrayList<CarServiceDetail> list = new ArrayList<>();

        try {
            final Context context = CRMApp.getContext();

            for (int i = 0; i < jsonArray.length(); i++) {
                CarServiceDetail title = new CarServiceDetail();
                title.setIsTitle(true);
                title.setTitle(context.getText(R.string.item).toString());
                list.add(title);

                addItensToList(requestsFields(), jsonArray.getJSONObject(i), list);
            }
        } catch (Exception error) {
            Log.e("ERRO", "Car Service getDetailList: " + error.getMessage());
            return null;
        }

        return list;
    }

    /**
     * Works like getRequestList but labels each block with the localized service text and uses
     * serviceFields.
     */
    public static ArrayList<CarServiceDetail> getServiceList(JSONArray jsonArray) {
        ArrayList<CarServiceDetail> list = new ArrayList<>();

        try {
            final Context context = CRMApp.getContext();

            for (int i = 0; i < jsonArray.length(); i++) {
                CarServiceDetail title = new CarServiceDetail();
                title.setIsTitle(true);
                title.setTitle(context.getText(R.string.servico).toString());
                list.add(title);

                addItensToList(serviceFields(), jsonArray.getJSONObject(i), list);
            }
        } catch (Exception error) {
            Log.e("ERRO", "Car Service getDetailList: " + error.getMessage());
            return null;
        }

        return list;
    }

    /**
     * Each entry pairs the JSON key (index 0) with its display label (index 1), and the array
     * order is the row order. The key's prefix decides formatting in addItensToList, so a key
     * starting with "data" must hold an epoch long and one starting with "valor" or "preco" must
     * hold a number.
     */
    public static ArrayList<String[]> detailsFields() {
        ArrayList<String[]> fields = new ArrayList<>();
        Resources resources = CRMApp.getContext().getResources();
        fields.addAll(
            Arrays.asList(
                new String[][]{
                    {"numeroOS", resources.getString(R.string.numero_da_os)},
                    {"descricaoModelo", resources.getString(R.string.modelo_do_veiculo)},
                    {"dataEmissao", resources.getString(R.string.data_de_emissao)},
                    {"responsavel", resources.getString(R.string.responsavel)},
                    {"descricaoDepartamento", resources.getString(R.string.departamento)},
                    {"status", resources.getString(R.string.status_string)},
                    {"descricaoTipoOS", resources.getString(R.string.tipo_os)},
                    {"localCompra", resources.getString(R.string.local_da_compra)},
                    {"quilometragem", resources.getString(R.string.quilometragem)},
                    {"dataFechamento", resources.getString(R.string.data_de_fechamento)},
                    {"numeroNota", resources.getString(R.string.numero_da_nota)},
                    {"dataNota", resources.getString(R.string.data_da_nota)},
                    {"dataEncerrada", resources.getString(R.string.data_encerrada)},
                    {"observacoesDaOS", resources.getString(R.string.observacoes_da_os)},
                    {"valorServico", resources.getString(R.string.valor_do_servico)},
                    {"valorItem", resources.getString(R.string.valor_do_item)}
                }
            )
        );

        return fields;
    }

    /**
     * Field table for each requested item, read by addItensToList under the same prefix rules.
     */
    public static ArrayList<String[]> requestsFields() {
        ArrayList<String[]> fields = new ArrayList<>();
        Resources resources = CRMApp.getContext().getResources();
        fields.addAll(
            Arrays.asList(
                new String[][]{
                    {"descricaoGrupo", resources.getString(R.string.descricao_do_grupo)},
                    {"descricaoItem", resources.getString(R.string.descricao_do_item)},
                    {"codigoItem", resources.getString(R.string.codigo_do_item)},
                    {"quantidade", resources.getString(R.string.quantidade)},
                    {"precoVenda", resources.getString(R.string.preco_de_venda)},
                    {"responsavel", resources.getString(R.string.responsavel)}
                }
            )
        );

        return fields;
    }

    /**
     * Field table for each service line. "precoVenda" is formatted as a number because of its
     * "preco" prefix.
     */
    public static ArrayList<String[]> serviceFields() {
        ArrayList<String[]> fields = new ArrayList<>();
        Resources resources = CRMApp.getContext().getResources();
        fields.addAll(
                Arrays.asList(
                        new String[][]{
                                {"descricaoServico", resources.getString(R.string.descricao_do_servico)},
                                {"responsavel", resources.getString(R.string.responsavel)},
                                {"precoVenda", resources.getString(R.string.preco_de_venda)}
                        }
                )
        );

        return fields;
    }

    /**
     * Appends one row per field whose value is neither empty nor "null", so absent values leave no
     * row. A missing key or a value that does not parse stops the loop silently, and the rows
     * added before it stay in the list. Keys not starting with "data" must be at least five
     * characters long for the prefix check.
     */
    public static void addItensToList(ArrayList<String[]> fields,
                                      JSONObject jsonObject,
                                      ArrayList<CarServiceDetail> list) {
        try {
            for (String field[] : fields) {
                String value;
                if (
                    !TextUtils.isEmpty(jsonObject.getString(field[0]))
                    && !jsonObject.getString(field[0]).equals("null")
                ) {
                    // "dataEmissao" is converted from a long to a date string, "valorItem" and
                    // "precoVenda" become numbers with two decimals, and any other value has its
                    // first letter capitalized.
                    if (field[0].substring(0, 4).equals("data")) {
                        value = Util.getStringDateFromDateLong(jsonObject.getLong(field[0]));
                    } else if (field[0].substring(0, 5).equals("valor") || field[0].substring(0, 5).equals("preco")) {
                        value = Util.numberFormat(jsonObject.getDouble(field[0]), "###,###.##", 2, false);
                    } else {
                        value = Util.capitalizeFirstOnly(jsonObject.getString(field[0]));
                    }
                    list.add(
                            new CarServiceDetail(
                                    field[1],
                                    value
                            )
                    );
                }
            }
        } catch (Exception error) {
        }
    }
}
