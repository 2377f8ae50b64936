/*
 * Holds shared-preference key names: three for geo-push data, and two for the push token and for
 * whether that token reached the server.
 */
package com.br.belreren.util;

public class GlobalConstants {

    //Shared preferences geopuhses
    public static final String GEOPUSH_PREFSTRING = "geoPushes";
    public static final String GEOPUSH_LASTUPDATE = "geopusheslastupdate";
    public static final String GEOPUSH_IDNOTIFIEDS = "geoPushesNotifieds";

    public static final String PUSH_TOKEN = "pushToken";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

}
