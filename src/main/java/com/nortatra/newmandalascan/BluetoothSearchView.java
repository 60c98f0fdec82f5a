/*
 * Lists nearby LE devices for the user to pick one. onCreate applies the stored language, binds
 * the list view to devices and starts a scan; scanCallback then adds one row per new address and
 * refreshes the adapter. scan must pass the permission check and then the Bluetooth-on check
 * before the scanner starts: a missing permission leads to a request whose full grant calls scan
 * again, and Bluetooth off shows enablepopup instead. A tap, the return button and back all leave
 * through gohome, and onDestroy ends any running scan.
 */
package com.nortatra.newmandalascan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the Bluetooth LE devices found nearby; a tap stores the device under "bles"/"blesaddr"
 * and goes home.
 */
@SuppressLint("MissingPermission")
public class BluetoothSearchView extends AppCompatActivity {
    /** One row per device, keys "name" and "addr"; each address is listed once. */
    private final ArrayList<HashMap<String, String>> devices = new ArrayList<>();
    private SimpleAdapter adapter;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only once a scan has started; stopScan puts it back to null, so a second stopScan does
     * nothing.
     */
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results keep coming for the same device, so the address is looked up in the existing
            // rows first; two reports of AA:BB:CC:DD:EE:01 with different signal strengths leave
            // one row.
            BluetoothDevice device = result.getDevice();
            String addr = device.getAddress();
            for (HashMap<String, String> row : devices) {
                if (addr.equals(row.get("addr"))) {
                    return;
                }
            }
            // The name can be null.
            String name = device.getName();
            HashMap<String, String> row = new HashMap<>();
            // A device without a name shows its address as name.
            row.put("name", name == null || name.isEmpty() ? addr : name);
            row.put("addr", addr);
            devices.add(row);
            // Without this the list view keeps showing the rows it had before the add.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same "setting" file holds the chosen device; a missing "lang" gives index 0, which
        // is "en" in SysFunc.LANGS.
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        int lang = prefs.getInt("lang", 0);
        // Must run before setContentView so the layout is inflated with the chosen language.
        SysFunc.setLang(BluetoothSearchView.this, lang);
        setContentView(R.layout.activity_bluetoothsearch);

        BluetoothManager manager = getSystemService(BluetoothManager.class);
        // With no BluetoothManager the adapter stays null, and scan then shows enablepopup instead
        // of failing.
        bluetoothAdapter = manager == null ? null : manager.getAdapter();

        ListView listview = findViewById(R.id.listview);
        // The key order matches the view order: "name" goes to blenamev and "addr" to bleaddrv.
        adapter = new SimpleAdapter(this, devices, R.layout.itemlist_bluetoothsearch,
                new String[]{"name", "addr"}, new int[]{R.id.blenamev, R.id.bleaddrv});
        listview.setAdapter(adapter);
        listview.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes devices directly because the adapter shows that list in the
            // same order.
            HashMap<String, String> row = devices.get(position);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("bles", row.get("name"));
            editor.putString("blesaddr", row.get("addr"));
            // apply writes to disk in the background, but the values are readable at once, so the
            // home screen started next already sees them.
            editor.apply();
            gohome();
        });
        ImageButton refreshbtnbt = findViewById(R.id.refreshbtnbt);
        refreshbtnbt.setOnClickListener(view -> scan());
        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(view -> gohome());
        // Back is routed through gohome so that MainActivity is started again, not just this
        // screen finished.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                gohome();
            }
        });
        scan();
    }

    /**
     * Clears the list and scans again. Permissions come first, so that on API 31+ the request to
     * turn Bluetooth on (which needs BLUETOOTH_CONNECT) can be started.
     */
    private void scan() {
        // Stops any running scan first so that a refresh does not start a second scan with the
        // same callback.
        stopScan();
        devices.clear();
        adapter.notifyDataSetChanged();
        // API 31+ needs both Bluetooth permissions; older versions need fine location for LE
        // scanning.
        String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                // The whole set is asked for when any one is missing; the answer arrives in
                // onRequestPermissionsResult, which calls scan again only if all are granted.
                ActivityCompat.requestPermissions(this, perms, 1);
                return;
            }
        }
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            enablepopup();
            return;
        }
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner can give null, in which case no scan starts and the list stays
        // empty.
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    private void stopScan() {
        // stopScan throws once Bluetooth is off; the platform has ended the scan then anyway.
        if (scanner != null && bluetoothAdapter.isEnabled()) {
            scanner.stopScan(scanCallback);
        }
        scanner = null;
    }

    private void enablepopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getString(R.string.bluetoothenable)));
        // Turning Bluetooth on does not rescan by itself; the refresh button has to be pressed
        // afterwards.
        builder.setPositiveButton(R.string.turnon, (dialog, which) -> {
            try {
                startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } catch (Exception ignored) {
                // No screen to turn Bluetooth on; the dialog just closes.
            }
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A request with no results, as when it is cancelled, counts as refused and shows the
        // message.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            scan();
        } else {
            Toast.makeText(this, R.string.nopermission, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The callers finished themselves, so home is started again; "kill" also clears the screens
     * left below, so they are re-created with the new device.
     */
    private void gohome() {
        Intent home = new Intent(BluetoothSearchView.this, MainActivity.class);
        if (getIntent().getBooleanExtra("kill", false)) {
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(home);
        // Finishing after the start removes this screen from the back stack.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Ends the scan so that results stop arriving for a list that is no longer shown.
        stopScan();
        super.onDestroy();
    }
}
