/*
 * Runs a scan over a chosen list of element ids, driven by single-character signals from a
 * Bluetooth LE device. Binding BluetoothLeService leads to connect and then to notifications, and
 * each received byte goes to onDataAvailable. There a 'G' starts or continues a background worker
 * that keeps picking random indexes with SecureRandom and counting the picks, while 'R', 'B' or a
 * long run of 'G' ends it. The worker publishes its counts to volatile snapshot fields, and
 * processElementResult on the main thread turns them into percentages and opens
 * CustomScanResultView. Volatile flags coordinate the callback, worker and main threads.
 */
package com.nortatra.newmandalascan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustomScanView extends AppCompatActivity implements BluetoothLeService.BleCallback {

    /**
     * Items whose scaled percentage falls below this end the selection.
     */
    private static final int ELEMENT_PERCENT_THRESHOLD = 70;
    /**
     * At most this many ids are passed to the result screen.
     */
    private static final int MAX_ELEMENT_RESULTS = 9;
    /**
     * After this many consecutive G signals during a scan, a random draw may end the scan.
     */
    private static final int MAX_CONSECUTIVE_G = 8;

    private BluetoothLeService mBluetoothLeService;
    private String bleaddr;
    private SysFunc.LoadingDialog loadingDialog;
    private ExecutorService scanExecutor;
    /**
     * Carries UI updates from the BLE callbacks and the worker thread onto the main thread.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private String cusname;
    private TextView statscan;
    private ImageView gifImageView;

    private final ArrayList<String> elementIds = new ArrayList<>();
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Used to reseed secureRandom; SecureRandom.setSeed adds to the existing seed material rather
     * than replacing it.
     */
    private final EntropyMixer entropyMixer = new EntropyMixer();

    /**
     * Fixed when a worker starts, so count slot i always means activeIds[i] for that scan.
     */
    private String[] activeIds = new String[0];
    /**
     * Overwritten by the worker when its loop ends; finishActiveScanAndProcess reads them only
     * when no worker is running.
     */
    private volatile long[] activeCountsSnapshot = new long[0];
    private volatile long activeTotalSnapshot = 0L;

    /**
     * scanActive keeps the worker loop going; workerRunning stays true until the worker has
     * published its counts; finishing asks the worker to post results as it exits; finalizing
     * blocks a second result pass and further signals.
     */
    private volatile boolean scanActive = false;
    private volatile boolean workerRunning = false;
    private volatile boolean finishing = false;
    private volatile boolean finalizing = false;
    private volatile boolean suppressDisconnectToast = false;
    private volatile boolean serviceBound = false;

    /**
     * Counts G signals since the scan started or since the last random check; changed only from
     * the signal-handling path.
     */
    private int consecutiveGCount = 0;
    /**
     * Starts at -1 so the first setGifState call always loads an image.
     */
    private int currentGifState = -1;

    /**
     * Picks a slot uniformly from 0 to size-1; the worker calls this in a tight loop, so it does
     * not reseed.
     */
    private int nextPureRandomIndex(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("size must be positive");
        }
        return secureRandom.nextInt(size);
    }

    /**
     * Reseeds, then returns 1, 2 or 3; a result above 1, two chances in three, ends a long G run.
     */
    private int nextPureRandom1To3() {
        mixEnvironmentalEntropy();
        return 1 + secureRandom.nextInt(3);
    }

    private void mixEnvironmentalEntropy() {
        entropyMixer.mixLong(System.nanoTime());
        entropyMixer.mixLong(Thread.currentThread().getId());
        secureRandom.setSeed(entropyMixer.snapshotSeed());
    }

    /**
     * Like mixEnvironmentalEntropy, but also folds in the received byte.
     */
    private void mixBleEntropy(byte value) {
        entropyMixer.mixLong(System.nanoTime());
        entropyMixer.mixLong(Thread.currentThread().getId());
        entropyMixer.mixByte(value);
        secureRandom.setSeed(entropyMixer.snapshotSeed());
    }

    /**
     * When the service binds, this checks Bluetooth readiness and registers this activity for
     * callbacks before calling connect.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) iBinder;
            mBluetoothLeService = binder.getService();

            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(CustomScanView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            mixEnvironmentalEntropy();
            mBluetoothLeService.setBleCallback(CustomScanView.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanExecutor = Executors.newSingleThreadExecutor();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sharedPreferences = getApplicationContext()
                .getSharedPreferences("setting", Context.MODE_PRIVATE);
        // "0" is the stored-address default when none was saved.
        bleaddr = sharedPreferences.getString("blesaddr", "0");
        int lang = sharedPreferences.getInt("lang", 0);
        SysFunc.setLang(this, lang);

        setContentView(R.layout.activity_scanning);
        mixEnvironmentalEntropy();

        Intent intent = getIntent();
        cusname = intent.getStringExtra("cusname");

        // These ids become the slots the worker counts; an empty list makes startScanWorker show a
        // failure and close.
        ArrayList<String> selectedIds = intent.getStringArrayListExtra("listscan");
        if (selectedIds != null) {
            elementIds.addAll(selectedIds);
        }

        TextView nameLabel = findViewById(R.id.topicscan);
        nameLabel.setText(cusname);

        statscan = findViewById(R.id.intepurt);
        gifImageView = findViewById(R.id.gifImageView);
        setGifState(0);

        loadingDialog = new SysFunc.LoadingDialog(this);
        // Cancelling the loading dialog leaves the screen; onConnected dismisses it.
        loadingDialog.setOnCancelListener(dialog -> finish());
        loadingDialog.showDialog();

        Intent serviceIntent = new Intent(this, BluetoothLeService.class);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        // Lets onDestroy unbind only when a bind was made, and only once.
        serviceBound = true;

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    @Override
    public void onDataAvailable(byte[] data) {
        // Only the first byte of each notification is used, and all signals are ignored once
        // finalizing is set.
        if (data == null || data.length == 0 || finalizing) {
            return;
        }

        mixBleEntropy(data[0]);
        char receivedChar = (char) data[0];

        if (receivedChar == 'G') {
            handleGreenSignalFast();

            mainThreadHandler.post(() -> {
                statscan.setText(R.string.scanning);
                setGifState(3);
            });
        } else {
            // Captured before stopping, so a stop signal only produces results if a scan was
            // actually running.
            boolean wasRunning = scanActive;

            // Any non-G byte stops the worker loop and resets the G run.
            stopScanImmediately();
            consecutiveGCount = 0;

            if (receivedChar == 'R') {
                mainThreadHandler.post(() -> {
                    statscan.setText(R.string.wait);
                    setGifState(1);
                });

                if (wasRunning) {
                    finishActiveScanAndProcess();
                }
            } else if (receivedChar == 'B') {
                mainThreadHandler.post(() -> {
                    statscan.setText(R.string.wait);
                    setGifState(2);
                });

                if (wasRunning) {
                    finishActiveScanAndProcess();
                }
            } else {
                // Any other character shows the idle animation and produces no result.
                mainThreadHandler.post(() -> {
                    statscan.setText(R.string.wait);
                    setGifState(0);
                });
            }
        }
    }

    @Override
    public void onConnected() {
        mixEnvironmentalEntropy();
        mainThreadHandler.post(() -> {
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
            }
        });
    }

    @Override
    public void onServicesDiscovered() {
        mixEnvironmentalEntropy();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.enableNotifications();
        }
    }

    @Override
    public void onDisconnected() {
        mixEnvironmentalEntropy();
        // A lost link stops counting without processing results.
        stopScanImmediately();

        mainThreadHandler.post(() -> {
            // The flag makes the toast and finish happen at most once; processElementResult sets
            // it too, so its own disconnect shows no error.
            if (!suppressDisconnectToast && !isFinishing() && !isDestroyed()) {
                suppressDisconnectToast = true;
                Toast.makeText(this, getString(R.string.failtoconnectdevice), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void handleGreenSignalFast() {
        if (finalizing) {
            return;
        }

        // The first G of a scan starts the worker with a run count of 1.
        if (!scanActive && !workerRunning) {
            consecutiveGCount = 1;
            startScanWorker();
            return;
        }

        consecutiveGCount++;

        // With the limit at 8, the 2nd to 7th G return here. On the 8th, a draw of 2 or 3 stops
        // and processes the scan, while a 1 resets the count to 1, so the next check comes seven G
        // signals later.
        if (consecutiveGCount < MAX_CONSECUTIVE_G) {
            return;
        }

        int randomResult = nextPureRandom1To3();

        if (randomResult > 1) {
            stopScanImmediately();
            consecutiveGCount = 0;
            finishActiveScanAndProcess();
        } else {
            consecutiveGCount = 1;
        }
    }

    private void startScanWorker() {
        if (workerRunning || scanActive || finalizing) {
            return;
        }

        mixEnvironmentalEntropy();

        if (elementIds.isEmpty()) {
            mainThreadHandler.post(() -> {
                Toast.makeText(this, getString(R.string.operationfail), Toast.LENGTH_LONG).show();
                finish();
            });
            return;
        }

        // Copies the list so the worker counts against a fixed array.
        activeIds = elementIds.toArray(new String[0]);
        int activeLength = activeIds.length;

        activeCountsSnapshot = new long[activeLength];
        activeTotalSnapshot = 0L;

        // Both flags are set before submitting, so a G arriving before the task starts cannot
        // start a second worker.
        scanActive = true;
        workerRunning = true;

        scanExecutor.execute(() -> {
            long[] localCounts = new long[activeLength];
            long localTotal = 0L;

            // Counts stay local and the loop checks only volatile scanActive; e.g. 3 ids over
            // 900000 picks gives roughly 300000 each.
            while (scanActive) {
                int selectedIndex = nextPureRandomIndex(activeLength);
                localCounts[selectedIndex]++;
                localTotal++;
            }

            // Counts are published before workerRunning is cleared, so a thread that reads
            // workerRunning as false also sees these values.
            activeCountsSnapshot = localCounts;
            activeTotalSnapshot = localTotal;
            workerRunning = false;

            // finishing was set while this worker still ran, so the worker hands its own counts to
            // the main thread.
            if (finishing) {
                finishing = false;
                long sampleCount = localTotal;

                mainThreadHandler.post(() -> processElementResult(localCounts, sampleCount));
            }
        });
    }

    private void stopScanImmediately() {
        scanActive = false;
    }

    private void finishActiveScanAndProcess() {
        if (finalizing) {
            return;
        }

        finishing = true;
        stopScanImmediately();
        mixEnvironmentalEntropy();

        // If the worker has already exited, its published snapshot is used here; otherwise the
        // worker posts when it sees finishing.
        if (!workerRunning) {
            finishing = false;
            long[] finalCounts = activeCountsSnapshot;
            long sampleCount = activeTotalSnapshot;

            mainThreadHandler.post(() -> processElementResult(finalCounts, sampleCount));
        }
    }

    private void processElementResult(long[] counts, long totalSamples) {
        // Skips the work when the screen is already closing.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (finalizing) {
            return;
        }

        // Set first, so any later posted call returns at the check above.
        finalizing = true;
        suppressDisconnectToast = true;

        ArrayList<ResultItem> resultItems = sortedResults(activeIds, counts);

        if (resultItems.isEmpty()) {
            Toast.makeText(this, getString(R.string.operationfail), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The list is sorted high to low, so the last item holds the lowest count and the first
        // the highest.
        long lowestCount = resultItems.get(resultItems.size() - 1).count;
        long rangeCount = resultItems.get(0).count - lowestCount;

        ArrayList<String> selectedElementIds = new ArrayList<>();
        ArrayList<Long> selectedPercentages = new ArrayList<>();

        for (ResultItem item : resultItems) {
            long percentage;

            // Counts are scaled between lowest and highest, e.g. 120, 110 and 100 give 100, 50 and
            // 0, and with the threshold of 70 only the first is kept. When all counts are equal,
            // each item gets 100 and up to nine are kept.
            if (rangeCount == 0L) {
                percentage = 100L;
            } else {
                long adjustedInput = item.count - lowestCount;
                percentage = (adjustedInput * 100L) / rangeCount;
            }

            // Because percentages only fall along the sorted list, the first one below the
            // threshold ends the selection.
            if (percentage < ELEMENT_PERCENT_THRESHOLD) {
                break;
            }

            selectedElementIds.add(item.id);
            selectedPercentages.add(percentage);

            if (selectedElementIds.size() >= MAX_ELEMENT_RESULTS) {
                break;
            }
        }

        if (selectedElementIds.isEmpty()) {
            Toast.makeText(this, getString(R.string.operationfail), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        long[] selectedPercentagesLong = new long[selectedPercentages.size()];
        for (int index = 0; index < selectedPercentages.size(); index++) {
            selectedPercentagesLong[index] = selectedPercentages.get(index);
        }

        // The disconnect happens after suppressDisconnectToast is set, so onDisconnected shows no
        // error.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }

        Intent resultIntent = new Intent(CustomScanView.this, CustomScanResultView.class);
        resultIntent.putExtra("cusname", cusname);
        // These extras match the keys CustomScanResultView reads.
        resultIntent.putExtra("totalsc", totalSamples);
        resultIntent.putStringArrayListExtra("resultele", selectedElementIds);
        resultIntent.putExtra("indexkey", selectedPercentagesLong);
        startActivity(resultIntent);
        finish();
    }

    private ArrayList<ResultItem> sortedResults(String[] idValues, long[] countValues) {
        ArrayList<ResultItem> results = new ArrayList<>(idValues.length);

        for (int i = 0; i < idValues.length; i++) {
            long count = countValues[i];
            // Ids with zero count are dropped, so an empty or all-zero count array gives an empty
            // list.
            if (count > 0L) {
                results.add(new ResultItem(idValues[i], count));
            }
        }

        // Highest count first; List.sort is stable, so tied ids keep their list order.
        results.sort((first, second) -> Long.compare(second.count, first.count));
        return results;
    }

    /**
     * State 1 is red, 2 blue, 3 green and anything else the loading image; a reload is skipped
     * when the state is unchanged.
     */
    private void setGifState(int state) {
        if (gifImageView != null && currentGifState != state) {
            currentGifState = state;

            int imageResId;
            if (state == 1) {
                imageResId = R.drawable.scngifred;
            } else if (state == 2) {
                imageResId = R.drawable.scngifblue;
            } else if (state == 3) {
                imageResId = R.drawable.scngifgreen;
            } else {
                imageResId = R.drawable.loadingww;
            }

            Glide.with(this)
                    .asGif()
                    .load(imageResId)
                    .into(gifImageView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mixEnvironmentalEntropy();
        // Reconnects on return to the screen if the link has dropped.
        if (mBluetoothLeService != null && !mBluetoothLeService.isConnected()) {
            mBluetoothLeService.connect(bleaddr);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the worker and blocks further results and toasts before the service is released.
        stopScanImmediately();
        finalizing = true;
        suppressDisconnectToast = true;

        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
            loadingDialog = null;
        }

        if (mBluetoothLeService != null) {
            // Clears the callback first, so later service events are no longer routed to this
            // activity.
            mBluetoothLeService.setBleCallback(null);
            try {
                if (mBluetoothLeService.isConnected()) {
                    mBluetoothLeService.disconnect();
                }
            } catch (Exception ignored) {
            }
            mBluetoothLeService = null;
        }

        if (serviceBound) {
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException ignored) {
            }
            serviceBound = false;
        }

        if (scanExecutor != null) {
            // The worker loop does not check interrupts, but scanActive was already cleared above,
            // so it ends.
            scanExecutor.shutdownNow();
            scanExecutor = null;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }


    /**
     * Keeps a 64-bit state that each mixed value scrambles through shifts, a rotate and a
     * multiply. snapshotSeed turns that state plus the current time and thread id into 32 bytes
     * for SecureRandom.setSeed. Its methods are synchronized because the BLE callback, the main
     * thread and the worker can all reach them.
     */
    private static final class EntropyMixer {
        private long state = 0x9E3779B97F4A7C15L;

        synchronized void mixLong(long value) {
            state ^= value + 0x9E3779B97F4A7C15L + (state << 6) + (state >>> 2);
            state ^= Long.rotateLeft(state, 17);
            state *= 0xBF58476D1CE4E5B9L;
            state ^= state >>> 31;
        }

        synchronized void mixByte(byte value) {
            // Masking keeps the byte in 0 to 255 without sign extension, e.g. byte -56 is mixed as
            // 200.
            mixLong(value & 0xFFL);
        }

        synchronized byte[] snapshotSeed() {
            long nanos = System.nanoTime();
            long threadId = Thread.currentThread().getId();

            mixLong(nanos);
            mixLong(threadId);

            long a = state;
            long b = Long.rotateLeft(state ^ nanos, 29);
            long c = Long.rotateLeft(state ^ threadId, 43);
            // The thread id is shifted into the upper 32 bits before it is combined.
            long d = nanos ^ state ^ (threadId << 32);

            byte[] seed = new byte[32];
            putLong(seed, 0, a);
            putLong(seed, 8, b);
            putLong(seed, 16, c);
            putLong(seed, 24, d);
            return seed;
        }

        /**
         * Writes the long big-endian, most significant byte first, into eight bytes starting at
         * offset.
         */
        private static void putLong(byte[] target, int offset, long value) {
            target[offset] = (byte) (value >>> 56);
            target[offset + 1] = (byte) (value >>> 48);
            target[offset + 2] = (byte) (value >>> 40);
            target[offset + 3] = (byte) (value >>> 32);
            target[offset + 4] = (byte) (value >>> 24);
            target[offset + 5] = (byte) (value >>> 16);
            target[offset + 6] = (byte) (value >>> 8);
            target[offset + 7] = (byte) value;
        }
    }

    /**
     * Pairs an id with its pick count so the results can be sorted together.
     */
    private static final class ResultItem {
        final String id;
        final long count;

        ResultItem(String id, long count) {
            this.id = id;
            this.count = count;
        }
    }
}
