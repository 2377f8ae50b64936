/*
 * Shows the activity_signup_cnpj layout and has no behaviour of its own beyond the base activity.
 */
package com.br.belreren;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.br.belreren.main_app.R;

public class SignupCnpjActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_cnpj);
    }
}
