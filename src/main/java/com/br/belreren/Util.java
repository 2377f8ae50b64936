/*
 * Static helpers shared across the app: cleaning masked input, checking CPF and CNPJ check digits
 * and phone strings, converting and comparing date strings, formatting decimal numbers with comma
 * decimals, hiding the soft keyboard, showing toasts and capitalizing names. The class keeps no
 * mutable state apart from its public constants and one compiled pattern. Several methods reach
 * app-wide objects through CRMApp (context, connectivity manager, input method manager), so that
 * class must be ready before they are called. Each date helper builds its own SimpleDateFormat per
 * call and uses the device's default time zone.
 */
package com.br.belreren;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.br.belreren.main_app.R;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

    public static final String FIELD_TYPE_TEXT = "TEXTO";
    public static final String FIELD_TYPE_SELECT = "SELECT";
    public static final String INTEREST_FIELD_TEMPERATURE = "Classificacao";
    public static final String INTEREST_FIELD_CLOSING_PREDICTION = "PrevisaoFechamento";
    public static final String INTEREST_FIELD_BRAND = "Marca";
    public static final String INTEREST_FIELD_DID_TEST_DRIVE = "FezTestDrive";
    public static final String INTEREST_FIELD_NEGOTIATED_VALUE = "ValorNegociado";

    public static final String TAG_DEAL_BRAND = "MARCA/MODELO";
    public static final String TAG_DEAL_MODEL = "MODELO";
    public static final String TAG_DEAL_DESCRIPTION = "Negociação";
    public static final String TAG_DEAL_TEST_DRIVE_QUESTION = "FEZ O TEST DRIVE?";
    public static final String TAG_DEAL_TEST_DRIVE_REASON = "MOTIVO TEST DRIVE";

    public static final String MODEL_CAR_ARG = "modelCar";
    public static final String GROUP_COMPANY_ARG = "groupCompany";
    public static final String CAR_SERVICE_ARG = "carService";
    public static final String OBJECT_ARG = "objectArg";

    public static final String STATUS_WAITING = "AGUARDANDO";
    public static final String STATUS_PROGRESS = "ANDAMENTO";
    public static final String STATUS_COMPLETED = "CONCLUIDO";
    public static final String STATUS_SUCCESS = "SUCESSO";
    public static final String STATUS_FAILURE = "INSUCESSO";
    public static final String STATUS_CANCELED = "CANCELADO";

    public static final String NEW_INSTALLATION = "newInstallation";
    public static final String CAR_TOUR_STARTED = "car_tour_started";
    /**
     * These key names are not final; they get their values in the static block below, so any code
     * can reassign them at runtime.
     */
    public static String PASSWORD_REQUEST_DATE;
    public static String PASSWORD_REQUEST_EMAIL;
    public static String PASSWORD_REQUEST_CPF;
    public static String PASSWORD_CLIENT_ID;
    public static String PASSWORD_REQUEST_CODE;
    public static String USA_AGENDA_ONLINE;
    public static String URL_CRM_PREFERENCE;
    public static String FORCE_MENU_RELOAD;
    /**
     * Four distinct int codes, 31 to 34, so results that come back under these codes can be told
     * apart.
     */
    public static final int REQUEST_FINE_LOCATION_RESULT = 31;
    static public final int REQUEST_READ_CONTACTS_PERMISSION = 32;
    static public final int REQUEST_CODE_SAVE_NEW_CONTACT = 33;
    static public final int REQUEST_CODE_PICK_CONTACT = 34;
    static public final String INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED = "finishActivityOnSaveCompleted";
    public static final int DEFAULT_CONNECTION_TIMEOUT = 15000;
    public static final int DEFAULT_CONNECTION_READ_TIMEOUT = 10000;

    /**
     * The pattern is unanchored: it matches two runs of 2 to 4 digits joined by a slash, such as
     * "19/20" or "2019/2020", even when they sit inside longer text.
     */
    public static Pattern sAnoModeloRegex = Pattern.compile("\\d{2,4}/\\d{2,4}");
    static {
        PASSWORD_REQUEST_DATE = "password_request_date";
        PASSWORD_REQUEST_EMAIL = "password_request_email";
        PASSWORD_REQUEST_CPF = "password_request_cpf";
        PASSWORD_CLIENT_ID = "password_client_id";
        PASSWORD_REQUEST_CODE = "password_request_code";
        URL_CRM_PREFERENCE = "url_crm";
        USA_AGENDA_ONLINE = "usa_agenda_online";
        FORCE_MENU_RELOAD = "force_menu_reload";
    }

    /**
     * calcularDigito right-aligns each digit string with these tables, so a CPF's 9-digit base
     * uses weights 10..2 and the 10-digit pass uses 11..2; a CNPJ's 12-digit base uses
     * 5,4,3,2,9..2 and the 13-digit pass uses the full table.
     */
    private static final int[] pesoCPF = {11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
    private static final int[] pesoCNPJ = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};

    /**
     * Removes dots, hyphens, slashes, parentheses and spaces, turning "123.456.789-09" into
     * "12345678909" and "(11) 9876 5432" into "1198765432"; a null input throws.
     */
    public static String limpaMascara(String str) {
        return str.replace(".", "").replace("-", "").replace("/", "").replace("(", "").replace(")", "").replace(" ","").replace(".","");
    }

    /**
     * Valida CPF
     */
    public static boolean isValidCPF(String cpf) {
        // Only an 11-character string is checked, so masked input must go through limpaMascara
        // first; any non-digit character makes calcularDigito throw NumberFormatException, which
        // is not caught here.
        if ((cpf == null) || (cpf.length() != 11)) {
            return false;
        }

        // For example, base "123456789" gives first digit 0 and then "1234567890" gives 9, so
        // "12345678909" is accepted.
        Integer digito1 = calcularDigito(cpf.substring(0, 9), pesoCPF);
        Integer digito2 = calcularDigito(cpf.substring(0, 9) + digito1, pesoCPF);
        // Rebuilding the number from its base and both computed digits means a mismatch in either
        // check digit returns false.
        return cpf.equals(cpf.substring(0, 9)+digito1.toString()+digito2.toString());
    }

    /**
     * Valida CNPJ
     */
    public static boolean isValidCNPJ(String cnpj) {
        // Works like isValidCPF with a 12-digit base and the CNPJ weights; anything but 14
        // characters returns false.
        if ((cnpj != null) && (cnpj.length() == 14)) {
            Integer digito1 = calcularDigito(cnpj.substring(0, 12), pesoCNPJ);
            Integer digito2 = calcularDigito(cnpj.substring(0, 12) + digito1, pesoCNPJ);
            return cnpj.equals(cnpj.substring(0, 12)+digito1.toString()+digito2.toString());
        }
        return false;
    }

    public static boolean isValidPhone(String telefone) {
        // Anchored, so the whole string must match: a two-digit area code with no zero digit, then
        // 4 digits and 4 or 5 digits, separated by single spaces; "(11) 9876 5432" passes, while
        // "(11) 9876-5432" and "(01) 9876 5432" fail; null throws.
        Pattern pattern = Pattern.compile("^\\([1-9]{2}\\) \\d{4} (\\d{4}|\\d{5})$");
        Matcher matcher = pattern.matcher(telefone);
        return matcher.find();
    }

    /**
     * Walks the digits from right to left, and the index peso.length - str.length() + indice gives
     * the last digit the last weight (2), so the same table serves both passes.
     */
    private static int calcularDigito(String str, int[] peso) {
        int soma = 0;
        for (int indice=str.length()-1, digito; indice >= 0; indice-- ) {
            digito = Integer.parseInt(str.substring(indice,indice+1));
            soma += digito*peso[peso.length-str.length()+indice];
        }
        // For base "123456789" the sum is 210 and 210 % 11 is 1, so 11 - 1 = 10; remainders 0 and
        // 1 give 11 and 10, and both become digit 0.
        soma = 11 - soma % 11;
        return soma > 9 ? 0 : soma;
    }

    /**
     * Only ASCII digits count: "007" is true, while "-1", "1.5", "12a" and "" are false; the loop
     * stops at the first non-digit.
     */
    public static boolean isNumber(String value) {
        boolean result = true;
        if (value==null || value.equals(""))
            return false;

        if (value != null) {
            for (int i = 0; i < value.length() && result == true; i++) {
                if ("0123456789".indexOf(value.charAt(i)) == -1)
                    result = false;
                else
                    result = true;
            }
        }
        return result;
    }

    public static boolean isNetworkAvailable() {
        // With no active network, getActiveNetworkInfo gives null and the result is false.
        NetworkInfo net = CRMApp.getConnectivityManager().getActiveNetworkInfo();
        return net != null && net.isConnected();
    }

    /**
     * Expects "yyyy-MM-dd" with an optional "HH:mm[:ss]" part and outputs "dd/MM/yyyy HH:mm" by
     * slicing fixed positions (day 8-9, month 5-6, year 0-3); seconds are dropped, and a shorter
     * date or a time without ":" throws.
     */
    public static String formataData(String data) {
        String result = "";
        String[] dataHora = data.split(" ");
        result = dataHora[0].substring(8, 10) + "/" + dataHora[0].substring(5, 7) + "/" + dataHora[0].substring(0, 4);
        if (dataHora.length > 1) {
            String[] dataHoraSplit = dataHora[1].split(":");
            result += " " + dataHoraSplit[0] + ":" + dataHoraSplit[1];
        }
        return result;
    }

    /**
     * Reverse of formataData: slices "dd/MM/yyyy" at fixed positions into "yyyy-MM-dd" and keeps
     * only hours and minutes of any time part.
     */
    public static String formataDataBanco(String data) {
        String result = "";
        String[] dataHora = data.split(" ");
        result = dataHora[0].substring(6, 10) + "-" + dataHora[0].substring(3, 5) + "-" + dataHora[0].substring(0, 2);
        if (dataHora.length > 1) {
            String[] dataHoraSplit = dataHora[1].split(":");
            result += " " + dataHoraSplit[0] + ":" + dataHoraSplit[1];
        }
        return result;
    }

    public static long quantosDias(String data) {
        try {
            // The input must be in "yyyy-MM-dd HH:mm" form with a time part; a date alone formats
            // without a time, the "dd/MM/yyyy HH:mm" parse fails and -1 is returned.
            String dataFormatada = formataData(data);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Date date = sdf.parse(dataFormatada);
            Calendar calDate = Calendar.getInstance();
            calDate.setTime(date);
            Calendar calToday = Calendar.getInstance();
            long msDiff = calToday.getTimeInMillis() - calDate.getTimeInMillis();
            // Integer division truncates toward zero, so 47 hours ago gives 1, and a future date
            // gives zero or a negative count.
            long daysDiff = msDiff / (1000 * 60 * 60 * 24);
            return daysDiff;
        }
        catch (Exception e) {
            return -1;
        }
    }

    // TAG: dateDiffInTimeFromDate
    // Objetivo: calculcar a diferença de tempo entre uma data e a data atual
    public static String dateDiffInTimeFromDate(String data) {
        // The input goes to howManyHoursFromToday, so it must be "dd/MM/yyyy" or "dd/MM/yyyy
        // HH:mm:ss"; null or empty gives the "nunca" text.
        long qtdeHoras = 0;

        long quantosDias;
        String comp = "";
        // Needs CRMApp's context for string resources.
        Context baseContext = CRMApp.getContext();
        Resources r = baseContext.getResources();

        try {
            if (data==null || data.equals("") )
                return r.getString(R.string.nunca);

            // howManyHoursFromToday returns 0 when parsing fails, and future dates give negative
            // hours; both end in the "agora_ha_pouco" branch.
            qtdeHoras = howManyHoursFromToday(data);
            if (qtdeHoras < 1)
                return r.getString(R.string.agora_ha_pouco);
            else if (qtdeHoras == 1)
                return r.getString(R.string.uma_hora_atras);
            else if (qtdeHoras < 24)
                return r.getString(R.string.n_horas_atras, qtdeHoras);
            else if (qtdeHoras == 24)
                return r.getString(R.string.ontem);

            // For example, 50 hours is about 2.08 days and shows "2" with the plural text; 25 to
            // 47 hours show "1" with the singular text.
            double dias = qtdeHoras / 24.0d;
            if (dias < 30.0d) {
                quantosDias = (long) dias;
                return quantosDias + " " + (quantosDias > 1 ? r.getString(R.string.dias) : r.getString(R.string.dia)) + " " + r.getString(R.string._atras);
            } else if (dias == 30.0d)
                return r.getString(R.string.um_mes_atras);
            else if (dias > 30.0d)
                return r.getString(R.string.n_meses_atras, (long) Math.floor(dias / 30.0d));

        }
        catch (Exception e) {
            Log.w("ERROR","Erro ao formatar data: " + data);
        }
        // Every branch above returns, so the empty string comes back only after an exception.
        return comp;
    }

    /**
     * The interval is case-sensitive: "d" days, "H" hours, "M" months, "y" years; any other code
     * returns the same date reformatted. Null or empty data gives null, while a parse failure or
     * null interval gives "".
     */
    static public String dateAdd(String data, int valor, String interval) {
        try {
            if (data==null || data.equals(""))
                return null;

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date date = sdf.parse(data);
            Calendar calDate = Calendar.getInstance();
            calDate.setTime(date);

            if (interval.equals("d") )
                calDate.add(Calendar.DATE, valor);

            if (interval.equals("H") )
                calDate.add(Calendar.HOUR, valor);

            // Calendar.add keeps the day within the target month, so the 31st plus one month in a
            // 30-day month lands on the 30th.
            if (interval.equals("M") )
                calDate.add(Calendar.MONTH, valor);

            if (interval.equals("y") )
                calDate.add(Calendar.YEAR, valor);

            Date novaData = calDate.getTime();
            return sdf.format(novaData);
        }
        catch (Exception e) {
            Log.e("ERRO","Erro dateAdd: " + e.getMessage());
            return "";
        }
    }

    static public void hideKeyboard(Context context, View view) {
        InputMethodManager iMm = (InputMethodManager) (context.getSystemService(Activity.INPUT_METHOD_SERVICE));
        // The view only supplies a window token; flag 0 hides the keyboard with no extra
        // conditions.
        iMm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    static public String[] extractLinks(String text){
        List<String> links = new ArrayList<String>();
        // Each match of Android's WEB_URL pattern is collected in text order; no match gives an
        // empty array.
        Matcher m = Patterns.WEB_URL.matcher(text);;
        while(m.find()){
            String url = m.group();
            links.add(url);
        }

        return links.toArray(new String[links.size()]);
    }

    static public void shake_yeah(View view, Context context){
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake1);
        view.startAnimation(shake);
    }

    static public void showToastMessage(final String message, final int duration, final Activity activity, final View viewToBeShaken){

        // Posting to the UI thread lets background threads call this, since both the toast and the
        // animation must run there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, message, duration).show();
                // The view is shaken only when one is given; the three-argument overload passes
                // null.
                if (viewToBeShaken != null)
                   shake_yeah(viewToBeShaken, activity);
            }
        });
    }

    static public void showToastMessage(final String message, final int duration, final Activity activity){
        showToastMessage(message, duration, activity, null);
    }

    /**
     * Splits on single spaces, so repeated spaces are kept as empty tokens; "jOAO silva" becomes
     * "Joao Silva". When the first token is empty (empty input or a leading space), the whole
     * result is "".
     */
    static public String capitalizer(String word){
        String[] words = word.split(" ");
        StringBuilder sb = new StringBuilder();
        if (words[0].length() > 0) {
            sb.append(Character.toUpperCase(words[0].charAt(0)) + words[0].subSequence(1, words[0].length()).toString().toLowerCase());
            for (int i=1; i<words.length; i++) {
                sb.append(" ");
                if (words[i].length() > 0) {
                    sb.append(Character.toUpperCase(words[i].charAt(0)) + words[i].subSequence(1, words[i].length()).toString().toLowerCase());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Calcula a quantidade de horas entre a data parâmetro e a data atual
     *
     * @param data - Data {String} no formato 'dd/mm/yyyy hh:mm:ss' ou 'dd/mm/yyyy'
     * @return total de horas que corresponde a diferença de data recebida e a data atual
     */
    public static long howManyHoursFromToday(String data) {

        long qtdeHoras = 0;

        try {
            // An empty string is replaced by a fixed early date, which yields a very large hour
            // count.
            data = data.equals("") ? "01/01/1970" : data;

            // Any 10-character input gets a midnight time; a "dd/MM/yyyy HH:mm" string is left as
            // is and fails to parse, so 0 is returned.
            if (data.length() == 10)  // Data recebida sem hora, então iguala a 00:00:00
                data += " 00:00:00";

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(data));
            Calendar today = Calendar.getInstance();

            long ms = today.getTimeInMillis() - cal.getTimeInMillis();
            // Truncates toward zero: 90 minutes ago gives 1, and a future date gives zero or a
            // negative value.
            qtdeHoras = ms / (1000 * 60 * 60);
        } catch (Exception e) {
            Log.e("HOW MANY HOURS", "Erro: " + e.getMessage());
            // A result of 0 can mean a failure or less than an hour.
            return 0;
        }
        return qtdeHoras;
    }

    /**
     * Calcula a quantidade de segundos da data atual até a data parâmetro
     *
     * @param data - Data {String} no formato 'dd/mm/yyyy hh:mm:ss' ou 'dd/mm/yyyy'
     * @return total de segundos entre a data atual e a data recebida (positivo se a data for futura)
     */
    public static long howManySecondsFromToday(String data) {

        Calendar today;
        long qtdeSegundos = 0;

        try {


            data = data.equals("") ? "01/01/1970" : data;

            if (data.length() == 10)  // Data recebida sem hora, então iguala a 00:00:00
                data += " 00:00:00";

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(data));
            today = Calendar.getInstance();
            // The operands are reversed compared with howManyHoursFromToday, so future dates are
            // positive here.
            qtdeSegundos = (cal.getTimeInMillis() - today.getTimeInMillis()) / 1000;
        } catch (Exception e) {
            Log.e("HOW MANY SECONDS", "Erro: " + e.getMessage());
            return 0;
        }
        return qtdeSegundos;
    }

    /**
     * Treats the input as an integer with decimalPlanes implied decimals: separators are stripped
     * and the value is scaled. With "#,##0.00" and 2 places, "1234,5" becomes 12345 × 0.01 =
     * 123.45 and prints "123,45".
     */
    public static String numberFormat(String number, String pattern, int decimalPlanes, boolean fromDouble) {
        try {
            // inicializa gerenciador de internacionalização do app (utilizado para formatação de números)
            DecimalFormatSymbols fs = new DecimalFormatSymbols(Locale.getDefault());
            fs.setDecimalSeparator(',');
            fs.setGroupingSeparator('.');
            // With fromDouble the decimal symbol becomes '.', the same as the grouping symbol.
            if (fromDouble)
                fs.setDecimalSeparator('.');

            // tentativa de conversão de String -> Double utilizando o formatter
            DecimalFormat df = new DecimalFormat(pattern, fs);
            df.setDecimalSeparatorAlwaysShown(decimalPlanes==0 ? false : true);
            df.setMinimumFractionDigits(decimalPlanes);
            df.setMaximumFractionDigits(decimalPlanes);
            Number n;
            // Stripping both separators before parse makes the digits one integer, so where the
            // separator stood in the input does not matter.
            number = number.replace(String.valueOf(df.getDecimalFormatSymbols().getGroupingSeparator()), "").replace(String.valueOf(df.getDecimalFormatSymbols().getDecimalSeparator()),"");

            n = df.parse(number);
            Number div = null;
            if (decimalPlanes != 0) {
                // Builds 10^-decimalPlanes as text: one place gives "0.1", two give "0.01".
                String divisor = "0.";
                for (int i = 0; i < decimalPlanes - 1; i++) {
                    divisor += "0";
                }
                divisor += "1";
                div = Double.parseDouble(divisor);
                n = n.doubleValue() * div.doubleValue();
            }
            return df.format(n);
        }
        catch (NumberFormatException nfe) {
            // Every failure returns "", so callers can only check for an empty result.
            return "";
        }
        catch (ParseException pe) {
            return "";
        }
        catch (Exception e) {
            Log.w("ERRO", "Number format error: " + e.getMessage());
            return "";
        }
    }

    /**
     * Unlike the String overload, no scaling happens: 1234.5 with "#,##0.00" and 2 places prints
     * "1.234,50".
     */
    public static String numberFormat(Number number, String pattern, int decimalPlanes, boolean fromDouble) {
        // inicializa gerenciador de internacionalização do app (utilizado para formatação de números)
        DecimalFormatSymbols fs = new DecimalFormatSymbols(Locale.getDefault());
        fs.setDecimalSeparator(',');
        fs.setGroupingSeparator('.');
        if (fromDouble)
            fs.setDecimalSeparator('.');

        // formatador com o padrão e a quantidade de casas decimais informados
        DecimalFormat df = new DecimalFormat(pattern, fs);
        df.setDecimalSeparatorAlwaysShown( decimalPlanes == 0 ? false : true );
        df.setMinimumFractionDigits(decimalPlanes);
        df.setMaximumFractionDigits(decimalPlanes);
        return df.format(number);
    }

    public static Long getLongDateFromDateString(String dataHora) {
        try {

            // Data no formato string é primeiro convertida em Date, e em seguida em Long
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            Calendar cal = Calendar.getInstance();
            // SimpleDateFormat is lenient by default and parse(String) ignores trailing text, so a
            // string that also has a time still gives local midnight of its date.
            cal.setTime(sdf.parse(dataHora));
            return cal.getTimeInMillis();
        }
        catch (Exception e) {
            Log.e("ERRO","Erro ao converter data: " + e.getMessage());
            // Returns null rather than throwing, so callers that unbox the Long must check for it.
            return null;
        }
    }

    public static Long getLongDateTimeFromDateString(String dataHora, String pattern) {
        try {
            // A null pattern means day, month, year and seconds.
            if (pattern==null)
                pattern = "dd/MM/yyyy HH:mm:ss";

            // Data no formato string é primeiro convertida em Date, e em seguida em Long
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(dataHora));
            return cal.getTimeInMillis();
        }
        catch (Exception e) {
            Log.e("ERRO","Erro ao converter data: " + e.getMessage());
            return null;
        }
    }

    public static Long getLongDateTimeFromDateString(String dataHora) {
        return getLongDateTimeFromDateString(dataHora, null);
    }

    public static String getStringDateFromDateLong(Long millis) {
        try {
            Date date = new Date();
            // A null millis fails while unboxing; the exception is caught and null is returned.
            date.setTime(millis);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            return sdf.format(date);
        }
        catch (Exception e) {
            Log.e("ERRO","Erro ao converter data: " + e.getMessage());
            return null;
        }
    }

    public static String getStringDateTimeFromDateLong(Long millis) {
        try {
            Date date = new Date();
            date.setTime(millis);
            // Same as getStringDateFromDateLong but with hours and minutes.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            return sdf.format(date);
        }
        catch (Exception e) {
            Log.e("ERRO","Erro ao converter data: " + e.getMessage());
            return null;
        }
    }

    // TAG: getFirstDayOfDate
    // Objetivo: retorna o primeiro dia da data alterando apenas o dia da string date recebida
    public static String getFirstDayOfDate(String date) {
        // substitui os dois caracteres do dia da data recebida por '01'
        return "01" + date.substring(2);
    }

    static public String getDate(long timestamp, String pattern) {
        // Formats in the default time zone; an invalid pattern throws IllegalArgumentException,
        // which is not caught here.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Calendar cl = Calendar.getInstance();
        cl.setTimeInMillis(timestamp);
        return sdf.format(cl.getTime());
    }

    /**
     * True for null, for a string that trims to "" or "null", and for an empty List. With
     * incluiZero, a zero Integer, Long or Float is also true. Anything else is false, including an
     * empty Set, a Double 0.0 or a non-List collection.
     */
    static public Boolean isEmpty(Object obj, boolean incluiZero) {
        boolean isEmpty = true;

        if (obj==null)
            return isEmpty;

        if (obj instanceof String) {
            String valor = (String) obj;
            valor = valor.trim();
            if (valor.equals("") || valor.equals("null"))
                return isEmpty;
        }

        // A non-empty string never reaches here; it falls through the numeric checks to false.
        if (obj instanceof List)
            return ((List)obj).isEmpty();

        if (incluiZero) {
            if (obj instanceof Integer && (Integer)obj == 0)
                return isEmpty;

            if (obj instanceof Long && (Long)obj == 0)
                return isEmpty;

            if (obj instanceof Float && (Float)obj == 0)
                return isEmpty;
        }

        return false;
    }

    static public Boolean isEmpty(Object obj) {
        return isEmpty(obj, false);
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Does nothing without an activity or a focused view, since the window token comes from
        // the focused view.
        if (activity!=null && activity.getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyboard(IBinder iBinder) {
        // Uses the input method manager held by CRMApp, so no context is needed.
        InputMethodManager inputMethodManager = CRMApp.getInputMethodManager();
        inputMethodManager.hideSoftInputFromWindow(iBinder, 0);
    }

    public static String capitalizeFirstOnly(String nomeCompleto) {

        // The input is lowercased first, so only the rules below decide upper case; "COMERCIO DE
        // PECAS S.A." becomes "Comercio de Pecas S.A.".
        if (nomeCompleto==null || nomeCompleto.equals(""))
            return "";
        // Conectivos em minúscula
        List<String> conectivos = new ArrayList<>();
        conectivos.add("de");
        conectivos.add("e");
        conectivos.add("em");

        // Separa o nome nos seus componentes (split por espaço)
        String[] nomesSeparados = nomeCompleto.toLowerCase().split(" ");

        StringBuilder displayName = new StringBuilder();

        // Processa um componente de cada vez
        for (String nome : nomesSeparados) {
            // Empty tokens from repeated spaces are skipped, so runs of spaces collapse to one.
            if (nome.length() > 0) {
                // Os nomes conectivos permanecem em minúsculas
                if (nome.matches("^d[oa]s?$") || conectivos.contains(nome) ) {
                    displayName.append(nome);
                }
                // Siglas (S.A., letras separadas por ponto, duas letras) têm todas as letras em maiúsculas
                else
                if (nome.matches("^s[./]?a[.]?$") || nome.matches("^([a-z][.])+?[a-z]?$")  || nome.matches("^[a-z][a-z]$")) {
                    displayName.append(nome.toUpperCase());
                }
                else {
                    // A primeira letra do componente é maiúscula, as demais minúsculas
                    displayName.append(Character.toUpperCase(nome.charAt(0)));
                    displayName.append(nome.substring(1));
                }
                displayName.append(" ");
            }
        }
        // trim removes the space appended after the last token.
        return displayName.toString().trim();
    }

    /**
     * Everything after the first character is lowercased, so "sÃO PAULO" becomes "São paulo"; null
     * or "" gives "".
     */
    public static String capitalizeFirstCharOnly(String texto) {
        if (TextUtils.isEmpty(texto)) {
            return "";
        }
        else
            return texto.substring(0,1).toUpperCase() + texto.substring(1).toLowerCase();
    }

    static public String urlEnconde(String val) {
        String result = "";
        try {
            // URLEncoder uses form encoding, so a space becomes "+" and not "%20"; any failure
            // leaves the result "".
            result = URLEncoder.encode(val, "UTF-8");
        }
        catch (Exception e) {
            Log.w("URLENCODE", "Erro urlEncode: "+e.getMessage());
        }
        return result;
    }

    static public String urlRemoveSpace(String val) {
        // Only spaces are replaced; other characters pass through unencoded, unlike urlEnconde.
        return val.replaceAll(" ", "%20");
    }
}
