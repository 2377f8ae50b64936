package com.br.belreren;

/**
 * LOCATION_SERVICE_ENABLED also drives SHOW_IC_CONCESSIONARIA, so turning location on shows the
 * dealership icon too. initialScreen is not final and can change at runtime.
 */
public class Constants {
    public static final String PROJECT_FOLDER = "gestor_web";
    public static final String DOMINIO_EMPRESA = "auto_japan";

    // Tela inicial do app
    public static int initialScreen = 1;

    //Token utilizado para gerar um token referente ao do sistema Model T.
    public static final String MODEL_T_TOKEN= "MODEL_T_TOKEN_PLACEHOLDER";

    // Caso não utilize serviço de localização configure como "False"
    public static final Boolean LOCATION_SERVICE_ENABLED = false;

    // Utilizada para ocultar o ícone de concessionária na tela inicial
    public static final Boolean SHOW_IC_CONCESSIONARIA = LOCATION_SERVICE_ENABLED;

    // Frase dada as boas vindas em tela
    // Deixe false caso o fundo seja claro
    public static final Boolean WELCOME_TEXT_COLOR_WHITE = true;
}
