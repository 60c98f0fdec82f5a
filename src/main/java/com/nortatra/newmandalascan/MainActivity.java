/*
 * Home screen with three tiles (library, custom library, coherence tracker) and a settings button.
 * Reads the saved Bluetooth device name and the language index from the "setting" preferences in
 * onCreate. The settings dialog leads either to a new device search or to a language dialog. That
 * dialog stores the chosen index and reopens the app through SplashScreen.
 */
package com.nortatra.newmandalascan;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MainActivity extends AppCompatActivity {
    /**
     * Kept as a field so langpopup can write the chosen language to the same preferences.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = this.getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // "None" is both the default and the marker for no paired device; the tracker tile checks
        // for it.
        String ble = prefs.getString("bles","None");
        int lang = prefs.getInt("lang", 0);
        SysFunc.setLang(MainActivity.this, lang);
        setContentView(R.layout.activity_main);
        TextView bledevices = findViewById(R.id.bledevices);
        bledevices.setText(ble);
        LinearLayout libraryView = findViewById(R.id.libraryView);
        libraryView.setOnClickListener(v -> {
            startActivity(new Intent(MainActivity.this, LibraryView.class));
            finish();
        });
        LinearLayout cuslibView = findViewById(R.id.cuslibView);
        cuslibView.setOnClickListener(v -> {
            startActivity(new Intent(MainActivity.this, CustomView.class));
            finish();
        });
        LinearLayout coheView = findViewById(R.id.coheView);
        coheView.setOnClickListener(v -> {
            // Uses the value read in onCreate, so a change made elsewhere shows only after this
            // screen is recreated.
            if(ble.equals("None")) {
                startActivity(new Intent(MainActivity.this, BluetoothSearchView.class));
                finish();
            }else{
                // This screen is not finished here, so going back from TrackerView returns to it.
                startActivity(new Intent(MainActivity.this, TrackerView.class));
            }
        });
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> settingpop());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Closes the home screen itself rather than going back to an earlier screen.
                finish();
            }
        });
    }
    private void settingpop() {
        int listfont = R.layout.itemlist_menu;
        CharSequence[] array = {getResources().getString(R.string.newblues),
                getResources().getString(R.string.lang)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView title = SysFunc.popupheading(this, getResources().getString(R.string.setting));
        builder.setCustomTitle(title);
        SysFunc.PopupDialogCustomAdapter adapter = new SysFunc.PopupDialogCustomAdapter(this, listfont, array);
        builder.setAdapter(adapter, (dialog, which) -> {
            dialog.dismiss();
            // Position 0 is the Bluetooth entry; any other position opens the language list.
            if (which == 0) {
                startActivity(new Intent(MainActivity.this, BluetoothSearchView.class));
                finish();
            }else{
                langpopup();
            }
        });
        builder.create();
        builder.show();
    }
    private void langpopup() {
        int listfont = R.layout.itemlist_menu;
        // The position in this array is the stored language index, so order matters: English is 0
        // and Japanese, fourth, is stored as 3, which LibraryView turns into column 5.
        CharSequence[] array = {getResources().getString(R.string.english),
                getResources().getString(R.string.cnsim),
                getResources().getString(R.string.cntrd),
                getResources().getString(R.string.japanese),
                getResources().getString(R.string.russian),
                getResources().getString(R.string.hungarian),
                getResources().getString(R.string.french),
                getResources().getString(R.string.german),
                getResources().getString(R.string.dutch),
                getResources().getString(R.string.arbics),
                getResources().getString(R.string.thai)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView title = SysFunc.popupheading(this, getResources().getString(R.string.lang));
        builder.setCustomTitle(title);
        SysFunc.PopupDialogCustomAdapter adapter = new SysFunc.PopupDialogCustomAdapter(this, listfont, array);
        builder.setAdapter(adapter, (dialog, which) -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("lang", which);
            editor.apply();
            // restart through the splash screen so the new language is applied
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent intent = new Intent(MainActivity.this, SplashScreen.class);
                startActivity(intent);
                finish();
            }, 500);
        });
        builder.create();
        builder.show();
    }
}
