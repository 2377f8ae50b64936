/*
 * Declares an empty class with no fields or methods.
 */
package com.br.belreren.push;

public class TokenDAOWeb {

}
