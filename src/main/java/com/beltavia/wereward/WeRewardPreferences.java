/*
 * Wraps one private SharedPreferences file holding the device ID, patron ID and authentication
 * key, with a getter and a saver for each. Every save commits at once, and clearPatronData saves
 * null for the patron ID and key.
 */
package com.beltavia.wereward;

import android.content.Context;
import android.content.SharedPreferences;

public class WeRewardPreferences {
    
    private static final String PREFERENCE_FILE     = "MyPrefsFile";
    private static final String AUTHENTICATION_KEY  = "WR_AUTHENTICATION_KEY";
    private static final String PATRON_ID           = "WR_PATRON_ID";
    private static final String DEVICE_ID           = "WR_DEVICE_ID";
    
    /**
     * Getters return this null when a key has never been saved.
     */
    private static final String NULL_RETURN_VALUE   = null;
    
    private SharedPreferences           sharedPreferences;
    private SharedPreferences.Editor    preferenceEditor;

    public WeRewardPreferences(Context context) {
        sharedPreferences   = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        // One editor is kept and reused by every save method; each save commits right away,
        // writing the change to storage synchronously.
        preferenceEditor    = sharedPreferences.edit();
    }
    
    public String getDeviceId() {
        return sharedPreferences.getString(DEVICE_ID, NULL_RETURN_VALUE);
    }

    public void saveDeviceId(String deviceId) {
        preferenceEditor.putString(DEVICE_ID, deviceId);
        preferenceEditor.commit();
    }
    
    public void clearPatronData() {
       // Putting null through the editor removes the key, so both getters return null afterwards.
       savePatronId(null);
       saveAuthenticationKey(null);
    }
    
    public String getPatronId() {
        return sharedPreferences.getString(PATRON_ID, NULL_RETURN_VALUE);
    }

    public void savePatronId(String patronId) {
        preferenceEditor.putString(PATRON_ID, patronId);
        preferenceEditor.commit();
    }

    public String getAuthenticationKey() {
        return sharedPreferences.getString(AUTHENTICATION_KEY, NULL_RETURN_VALUE);
    }

    public void saveAuthenticationKey(String authenticationKey) {
        preferenceEditor.putString(AUTHENTICATION_KEY, authenticationKey);
        preferenceEditor.commit();
    }
}
