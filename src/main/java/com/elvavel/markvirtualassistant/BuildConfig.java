package com.elvavel.markvirtualassistant;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
