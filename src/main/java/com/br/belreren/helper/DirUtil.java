/*
 * Returns the path of the app's external files directory, where ImageUtil keeps images.
 */
package com.br.belreren.helper;

import com.br.belreren.CRMApp;

public class DirUtil {

    public static String getImagesFolder(){
        return CRMApp.getContext().getExternalFilesDir(null).getAbsolutePath();
    }
}
