/*
 * Drives the service through connect, enableNotifications and a lost link, collecting each
 * report's name in order, and checks that data reaches the callback only while notifications are
 * enabled on a live link.
 */
package com.nortatra.newmandalascan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    @Test
    public void notificationsReachTheCallbackOnlyOnceEnabledAndALostLinkIsReported() {
        ScanningDevice device = new ScanningDevice();
        BluetoothLeService service = device.service;
        List<String> events = new ArrayList<>();
        service.setBleCallback(new BluetoothLeService.BleCallback() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onServicesDiscovered() {
                events.add("discovered");
            }

            @Override
            public void onDataAvailable(byte[] data) {
                // Only the first byte is recorded, the colour letter of the device protocol.
                events.add("data " + (char) data[0]);
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        });
        service.connect(ScanningDevice.ADDRESS);
        // Dropped: the notifying set is still empty before enableNotifications.
        device.send('G'); // not connected yet
        device.connect();
        // Also dropped, though the link is up and the services are discovered.
        device.send('R'); // connected and discovered, notifications not enabled
        assertEquals(Arrays.asList("connected", "discovered"), events);

        service.enableNotifications();
        device.send('B');
        // The disconnect closes the link and clears the notifying set, so the 'G' sent after it is
        // dropped.
        device.loseLink();
        device.send('G'); // after the link is gone
        assertEquals(Arrays.asList("connected", "discovered", "data B", "disconnected"), events);
    }
}
