/*
 * Applies the language stored under "lang" in "setting", shows "version" followed by the package's
 * versionName, then after DELAY_MS posts a start of MainActivity on the main looper and finishes
 * itself.
 */
package com.nortatra.newmandalascan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher: applies the stored language, shows the version, then opens MainActivity.
 */
public class SplashScreen extends AppCompatActivity {
    /**
     * 1500 ms, which is 1.5 seconds on screen.
     */
    private static final long DELAY_MS = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        SysFunc.setLang(this, prefs.getInt("lang", 0));
        setContentView(R.layout.activity_splashscreen);
        TextView loadingversion = findViewById(R.id.loadingversion);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            loadingversion.setText(getString(R.string.version) + " " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version text keeps whatever the layout gives it.
            Log.e("SplashScreen", "Version not found", e);
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            startActivity(new Intent(SplashScreen.this, MainActivity.class));
            // Finished together with the start so that back from MainActivity does not return
            // here.
            finish();
        }, DELAY_MS);
    }
}
