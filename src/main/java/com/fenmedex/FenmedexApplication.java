/*
 * Supplies the configuration that WorkManager builds itself from the first time an instance is
 * asked for.
 */
package com.fenmedex;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * Initialises WorkManager on demand: the app's manifest declares no androidx.startup provider, so
 * WorkManager.getInstance(context) takes its configuration from here.
 */
public class FenmedexApplication extends Application implements Configuration.Provider {

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Names the app's own package process as the default one, so WorkManager schedules its
        // work in the main app process.
        return new Configuration.Builder()
                .setDefaultProcessName(getPackageName())
                .build();
    }
}
