/*
 * Covers both ways into and out of the device list. The first test grants the permissions, turns
 * Bluetooth on and feeds two scan results of one device, opens the list from MainActivity, taps
 * the row and checks the stored preferences and the name shown at home. The second test starts
 * with Bluetooth off and no permissions, refuses the request, then grants it and opens the screen
 * again with "kill" set to check the Bluetooth prompt and the cleared task.
 */
package com.nortatra.newmandalascan;

import static com.nortatra.newmandalascan.CustomLibraryTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 2: pick a scanning device, and its Bluetooth-off and no-permission messages. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSearchViewTest {
    /**
     * The pair that scan asks for on API 31+.
     */
    private static final String[] PERMS = {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void foundDeviceIsListedOnceStoredAndShownAtHome() {
        shadowOf(app).grantPermissions(PERMS);
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(device).setName("Scanner-7");
        // Two results for one address with different signal strengths, so deduplication by address
        // can be checked.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 1L));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The intent MainActivity used is reused below, so any extras it carries reach gohome.
        Intent search = started(main, BluetoothSearchView.class);
        assertTrue(main.isFinishing());

        BluetoothSearchView view = Robolectric.buildActivity(BluetoothSearchView.class, search).setup().get();
        ListView list = view.findViewById(R.id.listview);
        // Two results, one row, because the address is already listed.
        assertEquals(1, list.getAdapter().getCount());
        // refresh clears the list before scanning again
        view.findViewById(R.id.refreshbtnbt).performClick();
        // Still one row after refresh: the list is cleared and the same device is found again, not
        // added a second time.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Scanner-7", text(row, R.id.blenamev));
        assertEquals("AA:BB:CC:DD:EE:01", text(row, R.id.bleaddrv));

        shadowOf(list).performItemClick(0);
        SharedPreferences prefs = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The defaults "None" and "0" would show if the tap had stored nothing.
        assertEquals("Scanner-7", prefs.getString("bles", "None"));
        assertEquals("AA:BB:CC:DD:EE:01", prefs.getString("blesaddr", "0"));
        Intent home = started(view, MainActivity.class);
        assertTrue(view.isFinishing());
        // A fresh MainActivity built from the home intent must show the stored name.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertEquals("Scanner-7", text(again.getWindow().getDecorView(), R.id.bledevices));
    }

    @Test
    public void bluetoothOffAsksToTurnOnAndRefusedPermissionIsToldAndKillClearsTask() {
        // Bluetooth is off and nothing is granted yet.
        shadowOf(adapter).setEnabled(false);
        BluetoothSearchView refused = Robolectric.buildActivity(BluetoothSearchView.class).setup().get();
        // The permission check comes before the Bluetooth check, so the request is made even with
        // Bluetooth off.
        assertEquals(Manifest.permission.BLUETOOTH_SCAN,
                shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        refused.onRequestPermissionsResult(1, PERMS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.nopermission), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(PERMS);
        Intent fromScan = new Intent(app, BluetoothSearchView.class).putExtra("kill", true);
        // With permissions granted, scan gets to the Bluetooth check and shows enablepopup.
        BluetoothSearchView off = Robolectric.buildActivity(BluetoothSearchView.class, fromScan).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.bluetoothenable),
                ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());

        off.findViewById(R.id.returnbtn).performClick();
        Intent home = started(off, MainActivity.class);
        // "kill" makes gohome add FLAG_ACTIVITY_CLEAR_TASK to the home intent.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
