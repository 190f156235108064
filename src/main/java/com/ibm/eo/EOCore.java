package com.ibm.eo;

import android.app.Application;

public final class EOCore
{
    private static volatile EOCore _myInstance;
    private static volatile Application _application;
    private static volatile EnvironmentalDataService _environmentalDataService;

    private EOCore()
    {
    }

    public static EOCore getInstance()
    {
        // The first check skips the lock once an instance exists. The second, made under the lock,
        // stops two racing threads from each building one. Volatile makes the stored instance
        // visible to other threads fully built.
        if (null == _myInstance)
        {
            synchronized (EOCore.class)
            {
                if (null == _myInstance)
                {
                    _myInstance = new EOCore();
                }
            }
        }
        return _myInstance;
    }

    // The tag that the SDK's messages and errors are logged under
    public String name()
    {
        return "EOCore";
    }

    // The start of the SDK: the app hands in its Application before it calls any job
    public static void setApplication(Application application)
    {
        _application = application;
        // Each call builds a new service, so getEnvironmentalDataService returns one bound to the
        // latest Application.
        _environmentalDataService = new EnvironmentalDataService(application);
    }

    public static Application getApplication()
    {
        return _application;
    }

    // Null until an Application is set
    public static EnvironmentalDataService getEnvironmentalDataService()
    {
        return _environmentalDataService;
    }
}
