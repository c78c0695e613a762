package com.syrirex.android.metroplanner;

public final class BuildConfig
{
    public final static boolean DEBUG = true;
}
