package com.Brivitro.Dual;

/**
 * Java-side counterpart of a native remote config object.
 * The remote config and analytics calls here are stubs.
 */
public class MyRemoteConfigObject {

    private static MyRemoteConfigObject instance = null;
    private long _cppPointer;


    /**
     * Returns the most recently constructed object, or null before the first one is made.
     */
    public static MyRemoteConfigObject getInstance()
    {
        return instance;
    }

    public String getStringForKey(String key)
    {
        return "";
    }


    public MyRemoteConfigObject(long pointer)
    {
        // Each construction replaces the shared instance, so only the newest object receives
        // calls.
        instance = this;
        _cppPointer = pointer;
    }


    private void fetch()
    {

    }

    public void cleanup()
    {

    }

    public boolean getBoolForKey(String key)
    {
        return false;
    }

    public void logEvent(final String evtName)
    {
    }

    public void resetAnalyticsData()
    {
    }
}
