package com.ibm.eo;

import android.app.Application;

public class EnvironmentalDataService
{
    private final Application application;

    /**
     * Package-private, so only code in com.ibm.eo can build one; EOCore does so in setApplication.
     */
    EnvironmentalDataService(Application application)
    {
        this.application = application;
    }

    // The display density of the app's resources, for example 2.0 on an xhdpi screen
    public float getPixelDensity()
    {
        return application.getResources().getDisplayMetrics().density;
    }
}
