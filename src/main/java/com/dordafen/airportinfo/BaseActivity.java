package com.dordafen.airportinfo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    MyApplication app;
    String languageCode;
    Locale appLocale;
    private int loadedParts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (MyApplication) getApplication();
        appLocale = Locale.getDefault();
        languageCode = appLocale.getLanguage();
        super.onCreate(savedInstanceState);
    }

    /** Called as each of a screen's parts loads; once all have, an attached screen shows the full-screen ad. */
    void onContentLoaded(int parts) {
        if (++loadedParts == parts && app.activity == this) MyApplication.adController.show(this);
    }
}
