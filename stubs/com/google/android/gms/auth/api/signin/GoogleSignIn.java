// Stand-in for the Google sign-in service (not rebuilt): the device's one account is always
// signed in. Its id is made once per installation and kept in the stand-in's own preferences.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GoogleSignIn {
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences account = context.getSharedPreferences("signin_standin", Context.MODE_PRIVATE);
        String id = account.getString("id", null);
        if (id == null) {
            id = String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
            account.edit().putString("id", id).commit();
        }
        return new GoogleSignInAccount(id, "Device User", "user" + id.substring(0, 6) + "@device.example");
    }
}
