/*
 * Builds and holds one app-wide SharedPreferences whose keys and values are encrypted.
 * generateEncryptedSharedPreferences must run before getEncryptedSharedPreferences, which returns
 * null until then; each later call replaces the shared static instance.
 */
package dalnelor.classagent.utility;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SharedPreferencesUtility {

    public static final String REEHER_PREFS = "reeherPrefs";

    public static SharedPreferences encryptedSharedPreferences;

    public static void generateEncryptedSharedPreferences(Context context) throws GeneralSecurityException, IOException {
        // Returns the alias of an AES-256-GCM key in the Android Keystore, creating the key on
        // first use.
        String mainKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

        // Keys use deterministic AES-SIV so one name always maps to the same stored entry; values
        // use AES-GCM.
        SharedPreferencesUtility.encryptedSharedPreferences = EncryptedSharedPreferences.create(
                SharedPreferencesUtility.REEHER_PREFS,
                mainKey,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    public static SharedPreferences getEncryptedSharedPreferences() {
        return encryptedSharedPreferences;
    }
}
