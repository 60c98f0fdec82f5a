package com.nortatra.newmandalascan;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Bound service holding the GATT link to the scanning device. The device protocol: the first byte
 * of each notification is 'G' (green), 'R' (red) or 'B' (blue). Every report reaches the
 * BleCallback on the main thread.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {
    /** Client characteristic configuration descriptor, written to turn notifications on. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** GATT allows one write at a time; the head is the descriptor being written. */
    private final ArrayDeque<BluetoothGattDescriptor> writeQueue = new ArrayDeque<>();
    /** Characteristics whose notifications enableNotifications turned on. */
    private final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();
    private BluetoothGatt gatt;
    private volatile boolean connected = false;
    private volatile BleCallback bleCallback;

    public interface BleCallback {
        void onConnected();
        void onServicesDiscovered();
        void onDataAvailable(byte[] data);
        void onDisconnected();
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    /** null stops the reports, also those already posted. */
    public void setBleCallback(BleCallback callback) {
        bleCallback = callback;
    }

    public boolean isBluetoothReady() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Closes any earlier link and connects to the address; an invalid one (e.g. the default "0")
     * is reported as onDisconnected.
     */
    public synchronized void connect(String address) {
        close();
        try {
            gatt = getAdapter().getRemoteDevice(address).connectGatt(this, false, gattCallback);
        } catch (IllegalArgumentException e) {
            report(BleCallback::onDisconnected);
        }
    }

    /** The platform then reports STATE_DISCONNECTED, where the link is closed. */
    public synchronized void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Turns on notification (or indication) for every characteristic of the discovered services
     * that can notify, and queues the descriptor writes.
     */
    public synchronized void enableNotifications() {
        if (gatt == null) {
            return;
        }
        boolean idle = writeQueue.isEmpty();
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                if ((ch.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0
                        || !gatt.setCharacteristicNotification(ch, true)) {
                    continue;
                }
                notifying.add(ch);
                BluetoothGattDescriptor descriptor = ch.getDescriptor(CCCD);
                if (descriptor != null) {
                    writeQueue.add(descriptor);
                }
            }
        }
        if (idle) {
            writeNextDescriptor();
        }
    }

    @SuppressWarnings("deprecation")
    private void writeNextDescriptor() {
        BluetoothGattDescriptor descriptor = writeQueue.peek();
        if (descriptor == null || gatt == null) {
            return;
        }
        byte[] value = (descriptor.getCharacteristic().getProperties()
                & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, value);
        } else {
            descriptor.setValue(value);
            gatt.writeDescriptor(descriptor);
        }
    }

    private synchronized void descriptorWritten() {
        writeQueue.poll();
        writeNextDescriptor();
    }

    private synchronized void stateChanged(BluetoothGatt g, int newState) {
        // Events of an earlier, closed link are ignored.
        if (g != gatt) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            report(BleCallback::onConnected);
            g.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            close();
            report(BleCallback::onDisconnected);
        }
    }

    private synchronized void dataReceived(BluetoothGattCharacteristic ch, byte[] value) {
        if (notifying.contains(ch)) {
            report(callback -> callback.onDataAvailable(value));
        }
    }

    private synchronized void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        connected = false;
        writeQueue.clear();
        notifying.clear();
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    /** Posts a report to the main thread; the callback set at that time receives it. */
    private void report(Consumer<BleCallback> event) {
        mainHandler.post(() -> {
            BleCallback callback = bleCallback;
            if (callback != null) {
                event.accept(callback);
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            stateChanged(g, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                report(BleCallback::onServicesDiscovered);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor,
                                      int status) {
            descriptorWritten();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch,
                                            byte[] value) {
            dataReceived(ch, value);
        }

        /** API 33+ calls both overloads, so this one serves only older versions. */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                dataReceived(ch, ch.getValue());
            }
        }
    };
}
