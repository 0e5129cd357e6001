/*
 * Holds one Preferences object for the whole process, created when the Application starts and read
 * through a static getter. Before onCreate has run, getPreferences returns null.
 */
package com.velnenor.centralappsbrasil;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class ApplicationData extends Application {

    private static Preferences mPreferences;

    /* Settings of the app, stored in its shared preferences */
    public static class Preferences {

        private final SharedPreferences mSharedPrefs;

        Preferences(Context context) {
            mSharedPrefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        }

        /* True unless the flag was stored as false */
        public boolean testProductionServerResources() {
            return mSharedPrefs.getBoolean("PRODUCTION_SERVER_RESOURCES", true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built here rather than when the class loads, because reading shared preferences needs a
        // Context.
        mPreferences = new Preferences(this);
    }

    public static Preferences getPreferences() {
        return mPreferences;
    }
}
