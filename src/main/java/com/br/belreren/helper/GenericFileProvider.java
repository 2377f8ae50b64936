/*
 * Subclasses FileProvider with no changes, giving the app its own provider class name.
 */
package com.br.belreren.helper;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
