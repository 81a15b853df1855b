package com.altevo.easycoder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Signs the user in, keeps the user id, then opens the questionnaire on a first start and the code
 * editor afterwards.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        sharedPref.edit().putString("user_ID", account.getId()).commit();

        Intent next;
        // the questionnaire saves the objective
        if (!sharedPref.contains("objective")) {
            next = new Intent(this, IntroActivity.class);
        } else {
            next = new Intent(this, IDECreateCodeActivity.class);
            next.putExtra("program", "java-template");
            next.putExtra("userID", account.getId());
        }
        startActivity(next);
        finish();
    }
}
