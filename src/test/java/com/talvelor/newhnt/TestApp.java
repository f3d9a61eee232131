package com.talvelor.newhnt;

/** The app's Application as Robolectric creates it for each test (robolectric.properties): a new process. */
public class TestApp extends App {
    @Override
    public void onCreate() {
        try {
            AppHost.newProcess();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
