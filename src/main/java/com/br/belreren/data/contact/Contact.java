/*
 * Turns the subject label chosen on screen into the fixed code word the server expects, comparing
 * it with three localized string resources; any other text is returned unchanged.
 */
package com.br.belreren.data.contact;

import android.content.Context;

import com.br.belreren.main_app.R;

public class Contact {
	
	public static String getContactReason(String strasunto, Context context){
		//Verificando o Assunto selecionado	
		if(strasunto.equals(context.getString(R.string.compliment)))
			strasunto = "ELOGIO";
		else if(strasunto.equals(context.getString(R.string.tip)))
			strasunto = "SUGESTAO";
		else if(strasunto.equals(context.getString(R.string.complaint)))
			strasunto = "RECLAMACAO";
		
		return strasunto;
	}
}
