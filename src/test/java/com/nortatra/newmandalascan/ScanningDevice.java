/*
 * Plays a Bluetooth LE scanner for Robolectric tests. The constructor saves the device's name and
 * address in the "setting" preferences, switches the shadow adapter on and makes any bind to
 * BluetoothLeService get this one service instance's binder. The later calls act on the gatt the
 * app opened last: connect offers one notifying characteristic and reports the link up, send
 * delivers a one-byte notification, and loseLink reports the link down. Each of these drains the
 * main looper so the app's posted callbacks have run before the test checks anything. The app must
 * have opened a gatt before connect or send is called.
 */
package com.nortatra.newmandalascan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

/**
 * Test support: the scanning device, played through Robolectric's Bluetooth shadows. It saves
 * itself as the app's device, turns Bluetooth on and serves BluetoothLeService to the screens
 * that bind it.
 */
final class ScanningDevice {
    static final String NAME = "Scanner One";
    static final String ADDRESS = "00:11:22:33:44:55";

    final BluetoothLeService service;
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
            UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

    ScanningDevice() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString("bles", NAME).putString("blesaddr", ADDRESS).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        // setupService creates the service and runs its onCreate, so screens that bind it share
        // this running instance.
        service = Robolectric.setupService(BluetoothLeService.class);
        // Only a bind whose intent matches this explicit one gets the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, BluetoothLeService.class),
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        // The standard client characteristic configuration descriptor, which an app writes to
        // switch notifications on; without it that write has nowhere to go.
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
    }

    /** The gatt that the app opened last. */
    BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // With no gatt opened yet the list is empty and this index of -1 throws.
        return gatts.get(gatts.size() - 1);
    }

    /** The link comes up, its service is discovered and may notify. */
    void connect() {
        BluetoothGattService gattService = new BluetoothGattService(
                UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(characteristic);
        shadowOf(gatt()).addDiscoverableService(gattService);
        shadowOf(gatt()).allowCharacteristicNotification(characteristic);
        // The status passed is GATT_SUCCESS, so the app sees a clean connect rather than an error.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
    }

    /** One notification whose first byte is the colour. */
    void send(char colour) {
        // The app's own gatt callback is called directly; the char is cast to one byte, so 'G'
        // arrives as 71.
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), characteristic, new byte[]{(byte) colour});
        idle();
    }

    void loseLink() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
    }

    static void idle() {
        // Runs every task already due without moving the clock, so delayed work stays pending.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
