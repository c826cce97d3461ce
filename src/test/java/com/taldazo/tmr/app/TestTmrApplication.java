package com.taldazo.tmr.app;

import com.taldazo.tmr.app.testing.AppTestSupport;

/** Robolectric starts this (Test + the manifest's application name) in place of TmrApplication for every test. */
public class TestTmrApplication extends TmrApplication {

    @Override
    public void onCreate() {
        AppTestSupport.freshLog();
        super.onCreate();
    }
}
