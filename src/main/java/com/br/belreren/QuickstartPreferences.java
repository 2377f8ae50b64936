/*
 * Declares an empty public class with no fields or methods.
 */
package com.br.belreren;

public class QuickstartPreferences {
}
