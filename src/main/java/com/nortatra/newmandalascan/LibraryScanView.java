/*
 * Runs a live scan session driven by one-byte notifications from a BLE device whose address is
 * saved in settings. A 'G' byte starts or continues a background worker that keeps drawing random
 * element indexes from SecureRandom and counting hits. An 'R' or 'B' byte, or a random stop after
 * a run of 'G' bytes, ends the worker. The counts are then ranked, scaled between the lowest and
 * highest count, and passed to LibraryScanResultView. Volatile flags let the BLE callbacks, the
 * single worker thread and the main thread agree on who processes the result, so it is handled
 * once.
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
import android.util.Log;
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

//***********************************************************
//The code in LibraryScanView.java file handles all logic and UI for a live scan session within the app.
//***********************************************************




public class LibraryScanView extends AppCompatActivity implements BluetoothLeService.BleCallback {
	private static final String TAG = "LibraryScanView";

	/**
	 * Upper limit on how many ranked elements are passed to the result screen.
	 */
	private static final int MAX_ELEMENT_RESULTS = 9;

	/**
	 * Minimum scaled percentage, on the 0-100 min-to-max scale, an element needs to be shown.
	 */
	private static final int ELEMENT_PERCENT_THRESHOLD = 70;

	/**
	 * Once this many 'G' bytes arrive in a row, a random roll may end the scan.
	 */
	private static final int MAX_CONSECUTIVE_G = 8;

	//Private Variables
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	/**
	 * Reseeded through setSeed on every mix; for SecureRandom that adds to the existing seed
	 * rather than replacing it.
	 */
	private final SecureRandom secureRandom = new SecureRandom();
	private final EntropyMixer entropyMixer = new EntropyMixer();
	private ImageView gifImageView;
	private BluetoothLeService mBluetoothLeService;
	private SysFunc.LoadingDialog loadingDialog;
	private String bleaddr;
	private TextView statscan;
	private String listname;
	private ExecutorService scanExecutor;
	/**
	 * Copy of elementIds taken when a scan starts, so counts[i] always belongs to activeIds[i].
	 */
	private String[] activeIds = new String[0];
	/**
	 * Written by the worker when its loop ends; read only when finishActiveScanAndProcess finds
	 * the worker already stopped.
	 */
	private volatile long[] activeCountsSnapshot = new long[0];
	private volatile long activeTotalSnapshot = 0;
	/**
	 * Loop condition of the worker; stopScanImmediately clearing it is the only way a scan ends.
	 */
	private volatile boolean scanActive = false;
	/**
	 * True from scan start until the worker has published its counts, so no second worker starts
	 * in between.
	 */
	private volatile boolean workerRunning = false;
	private String libid;
	/**
	 * Marks that a result is wanted, so whichever side sees the stop last, worker or finisher,
	 * hands the counts to processElementResult.
	 */
	private volatile boolean finishing = false;
	/**
	 * Once set, new data and further processing are ignored, so results open at most once.
	 */
	private volatile boolean finalizing = false;
	private volatile boolean suppressDisconnectToast = false;
	private volatile boolean serviceBound = false;

	/**
	 * Starts at -1 so the first setGifState(0) is not skipped as unchanged.
	 */
	private int currentGifState = -1;

	private int nextPureRandomIndex(int size) {
		// An empty list never gets here, because startScanWorker bails out first.
		if (size <= 0) {
			throw new IllegalArgumentException("size must be positive");
		}
		return secureRandom.nextInt(size);
	}

	private int nextPureRandom1To3() {
		mixEnvironmentalEntropy();
		// Returns 1, 2 or 3 with equal chance.
		return secureRandom.nextInt(3) + 1;
	}

	private void mixEnvironmentalEntropy() {
		entropyMixer.mixLong(System.nanoTime());
		entropyMixer.mixLong(Thread.currentThread().getId());
		secureRandom.setSeed(entropyMixer.snapshotSeed());
	}

	private void mixBleEntropy(byte data) {
		entropyMixer.mixLong(System.nanoTime());
		// Folds the device byte in too, alongside time and thread id.
		entropyMixer.mixLong(Thread.currentThread().getId());
		entropyMixer.mixByte(data);
		secureRandom.setSeed(entropyMixer.snapshotSeed());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A single thread means queued scan tasks run one at a time.
		scanExecutor = Executors.newSingleThreadExecutor();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		// Uses "0" as the address when none has been saved.
		bleaddr = settings.getString("blesaddr", "0");

		int lang = settings.getInt("lang", 0);
		SysFunc.setLang(this, lang);

		setContentView(R.layout.activity_scanning);

		mixEnvironmentalEntropy();

		Intent intent = getIntent();
		libid = intent.getStringExtra("libid");
		listname = intent.getStringExtra("listname");
		ArrayList<String> elementIds = intent.getStringArrayListExtra("listscan");

		// A missing extra leaves the list empty, which startScanWorker later reports as a failure.
		if (elementIds != null) {
			this.elementIds.addAll(elementIds);
		}


		TextView topic = findViewById(R.id.topicscan);
		topic.setText(listname);

		statscan = findViewById(R.id.intepurt);
		gifImageView = findViewById(R.id.gifImageView);

		setGifState(0);

		loadingDialog = new SysFunc.LoadingDialog(this);
		// Cancelling the connecting dialog leaves the scan screen.
		loadingDialog.setOnCancelListener(dialog -> finish());
		loadingDialog.showDialog();

		Intent blesrv = new Intent(this, BluetoothLeService.class);
		bindService(blesrv, serviceConnection, Context.BIND_AUTO_CREATE);
		// onDestroy checks this flag so it unbinds at most once.
		serviceBound = true;

		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				finish();
			}
		});
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
			if (!mBluetoothLeService.isBluetoothReady()) {
				Toast.makeText(LibraryScanView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			mixEnvironmentalEntropy();
			// The callback is set before connect so the connection events reach this activity.
			mBluetoothLeService.setBleCallback(LibraryScanView.this);
			mBluetoothLeService.connect(bleaddr);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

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
			// Notifications must be on for onDataAvailable to receive bytes.
			mBluetoothLeService.enableNotifications();
		}
	}

	@Override
	public void onDataAvailable(final byte[] data) {
		// Empty payloads and anything after finalizing are dropped.
		if (data == null || data.length == 0 || finalizing) {
			return;
		}

		mixBleEntropy(data[0]);
		// Only the first byte of each payload is read.
		char receivedChar = (char) data[0];

		if (receivedChar == 'G') {
			handleGreenSignalFast();
			mainThreadHandler.post(() -> {
				statscan.setText(R.string.scanning);
				setGifState(3);
			});
			return;
		}

		// Remembers whether a scan was running before it is stopped: an 'R' while idle only shows
		// the wait state, an 'R' mid-scan also produces results.
		boolean immediate = scanActive;
		stopScanImmediately();
		consecutiveGCount = 0;

		if (receivedChar == 'R') {
			mainThreadHandler.post(() -> {
				statscan.setText(R.string.wait);
				setGifState(1);
			});
			if (immediate) {
				finishActiveScanAndProcess();
			}
		} else if (receivedChar == 'B') {
			mainThreadHandler.post(() -> {
				statscan.setText(R.string.wait);
				setGifState(2);
			});
			if (immediate) {
				finishActiveScanAndProcess();
			}
		} else {
			// Any other byte stops the scan and shows the idle animation but does not process
			// results.
			mainThreadHandler.post(() -> {
				statscan.setText(R.string.wait);
				setGifState(0);
			});
		}
	}

	@Override
	public void onDisconnected() {
		mixEnvironmentalEntropy();
		stopScanImmediately();
		mainThreadHandler.post(() -> {
			// Skips the toast when a result is already being shown or the screen is closing.
			if (suppressDisconnectToast || isFinishing() || isDestroyed()) {
				return;
			}
			suppressDisconnectToast = true;
			Toast.makeText(this, getString(R.string.failtoconnectdevice), Toast.LENGTH_LONG).show();
			finish();
		});
	}

	/**
	 * Length of the current 'G' run; reset by every non-'G' byte and every finished roll.
	 */
	private int consecutiveGCount = 0;

	private void handleGreenSignalFast() {
		if (finalizing) {
			return;
		}

		// The first 'G' while idle starts the worker and counts as the first of the run.
		if (!scanActive && !workerRunning) {
			consecutiveGCount = 1;
			startScanWorker();
			return;
		}

		consecutiveGCount++;

		// With a limit of 8, the starting 'G' plus seven more reach the roll; 2 or 3 (two chances
		// in three) ends the scan, while 1 resets the run to 1 so seven more are needed.
		if (consecutiveGCount >= MAX_CONSECUTIVE_G) {
			int roll = nextPureRandom1To3();

			if (roll > 1) {
				stopScanImmediately();
				consecutiveGCount = 0;
				finishActiveScanAndProcess();
			} else {
				consecutiveGCount = 1;
			}
		}
	}

	private void startScanWorker() {
		// Ignores a start request while a worker exists, a scan is active or results are being
		// finalized.
		if (workerRunning || scanActive || finalizing) {
			return;
		}

		mixEnvironmentalEntropy();

		// Nothing to count, so the user is told and the screen closes.
		if (elementIds.isEmpty()) {
			mainThreadHandler.post(() -> {
				Toast.makeText(this, getString(R.string.operationfail), Toast.LENGTH_LONG).show();
				finish();
			});
			return;
		}

		activeIds = elementIds.toArray(new String[0]);
		activeCountsSnapshot = new long[activeIds.length];
		activeTotalSnapshot = 0;

		// Both flags are set before submitting the task, so a 'G' arriving before the task runs
		// cannot start a second worker.
		scanActive = true;
		workerRunning = true;
		int size = activeIds.length;

		scanExecutor.execute(() -> {
			long[] counts = new long[size];
			long total = 0;

			// Counts stay local while running, so other threads see none until the loop stops.
			while (scanActive) {
				int index = nextPureRandomIndex(size);
				counts[index]++;
				total++;
			}

			// Counts are published before workerRunning is cleared, so a finisher that sees the
			// worker gone also sees these counts.
			activeCountsSnapshot = counts;
			activeTotalSnapshot = total;
			workerRunning = false;

			// A finish request made while this worker was still counting is served here, on the
			// main thread.
			if (finishing) {
				finishing = false;
				long finalTotal = total;
				mainThreadHandler.post(() -> processElementResult(counts, finalTotal));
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

		// Set before stopping so the worker, seeing the flag at loop end, takes over processing.
		finishing = true;
		stopScanImmediately();
		mixEnvironmentalEntropy();

		// If the worker has already stopped, the published snapshot is processed here instead.
		if (!workerRunning) {
			finishing = false;
			long[] counts = activeCountsSnapshot;
			long total = activeTotalSnapshot;
			mainThreadHandler.post(() -> processElementResult(counts, total));
		}
	}

	private void processElementResult(long[] counts, long totalScan) {
		if (isFinishing() || isDestroyed() || finalizing) {
			return;
		}

		finalizing = true;
		// The disconnect below is deliberate, so its toast is suppressed.
		suppressDisconnectToast = true;

		ArrayList<ResultItem> sorted = sortedResults(activeIds, counts);

		// Empty only when every count is zero.
		if (sorted.isEmpty()) {
			Toast.makeText(this, getString(R.string.operationfail), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// The list is sorted by descending count, so the last entry holds the minimum.
		long minCount = sorted.get(sorted.size() - 1).count;
		long range = sorted.get(0).count - minCount;

		ArrayList<String> selectedIds = new ArrayList<>();
		ArrayList<Long> selectedPercents = new ArrayList<>();

		for (ResultItem item : sorted) {
			long value = item.count - minCount;
			// Counts 50, 45, 30 give min 30 and range 20, so 100%, 75% and 0%; with a threshold of
			// 70 the first two are kept. Equal counts give range 0, and every element scores 100
			// up to the cap.
			long percent = range == 0 ? 100 : (value * 100) / range;

			// Because the list is sorted, every later entry scores no higher, so the loop can
			// stop.
			if (percent < ELEMENT_PERCENT_THRESHOLD) {
				break;
			}

			selectedIds.add(item.id);
			selectedPercents.add(percent);

			if (selectedIds.size() >= MAX_ELEMENT_RESULTS) {
				break;
			}
		}

		if (selectedIds.isEmpty()) {
			Toast.makeText(this, getString(R.string.operationfail), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Unboxed into long[] for the "indexkey" extra the result screen reads.
		long[] indexResult = new long[selectedPercents.size()];
		for (int i = 0; i < selectedPercents.size(); i++) {
			indexResult[i] = selectedPercents.get(i);
		}

		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
		}

		Intent openresult = new Intent(this, LibraryScanResultView.class);
		openresult.putExtra("listname", listname);
		openresult.putExtra("libid", libid);
		openresult.putExtra("totalsc", totalScan);
		openresult.putStringArrayListExtra("resultele", selectedIds);
		openresult.putExtra("indexkey", indexResult);
		startActivity(openresult);
		// Closing this screen means Back from the results does not return to a stopped scan.
		finish();
	}

	private ArrayList<ResultItem> sortedResults(String[] ids, long[] counts) {
		ArrayList<ResultItem> result = new ArrayList<>(ids.length);

		for (int i = 0; i < ids.length; i++) {
			long count = counts[i];
			// Elements with no hits are left out, so they are never ranked.
			if (count > 0) {
				result.add(new ResultItem(ids[i], count));
			}
		}

		// List.sort is stable, so elements with equal counts keep their list order.
		result.sort((a, b) -> Long.compare(b.count, a.count));
		return result;
	}

	private void setGifState(int state) {
		// Avoids reloading the same GIF on every repeated byte.
		if (gifImageView == null || currentGifState == state) {
			return;
		}

		currentGifState = state;

		int gif;
		switch (state) {
			case 1:
				gif = R.drawable.scngifred;
				break;
			case 2:
				gif = R.drawable.scngifblue;
				break;
			case 3:
				gif = R.drawable.scngifgreen;
				break;
			case 0:
			default:
				gif = R.drawable.loadingww;
				break;
		}

		Glide.with(this).asGif().load(gif).into(gifImageView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mixEnvironmentalEntropy();
		// Reconnects after returning to the screen if the service is bound but the link dropped.
		if (mBluetoothLeService != null && !mBluetoothLeService.isConnected()) {
			mBluetoothLeService.connect(bleaddr);
		}
	}

	@Override
	protected void onDestroy() {
		stopScanImmediately();
		// Set first so late callbacks and a still-running worker produce no results.
		finalizing = true;
		suppressDisconnectToast = true;

		if (loadingDialog != null) {
			loadingDialog.dismissDialog();
			loadingDialog = null;
		}

		if (mBluetoothLeService != null) {
			// Clearing the callback first keeps the disconnect from reaching onDisconnected on a
			// closing activity.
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
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Service already unbound", e);
			}
			serviceBound = false;
		}

		if (scanExecutor != null) {
			// The worker loop itself ends because scanActive was cleared above.
			scanExecutor.shutdownNow();
			scanExecutor = null;
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	/**
	 * Keeps a running 64-bit state, mixed from time, thread id and device bytes, and turns it into
	 * 32-byte seeds; all methods are synchronized because several threads call in.
	 */
	private static final class EntropyMixer {
		private long state = 0x9E3779B97F4A7C15L;

		synchronized void mixLong(long value) {
			state ^= value + 0x9E3779B97F4A7C15L + (state << 6) + (state >>> 2);
			state = (state ^ Long.rotateLeft(state, 17)) * 0xBF58476D1CE4E5B9L;
			state ^= state >>> 31;
		}

		synchronized void mixByte(byte value) {
			// Masking stops negative bytes from sign-extending, so each byte mixes as 0..255.
			mixLong(value & 0xFFL);
		}

		/**
		 * Mixes in the current time and thread id again, then derives four longs and packs them
		 * into the seed.
		 */
		synchronized byte[] snapshotSeed() {
			long nanoTime = System.nanoTime();
			long threadId = Thread.currentThread().getId();

			mixLong(nanoTime);
			mixLong(threadId);

			long a = state;
			long b = Long.rotateLeft(state ^ nanoTime, 29);
			long c = Long.rotateLeft(state ^ threadId, 43);
			long d = nanoTime ^ state ^ (threadId << 32);

			byte[] seed = new byte[32];
			putLong(seed, 0, a);
			putLong(seed, 8, b);
			putLong(seed, 16, c);
			putLong(seed, 24, d);
			return seed;
		}

		/**
		 * Writes the long big-endian, most significant byte first, into eight bytes at offset.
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
	 * Filled once from the intent; each scan start copies it into activeIds.
	 */
	private final ArrayList<String> elementIds = new ArrayList<>();

	/**
	 * Pairs an element id with its hit count so the two stay together while sorting.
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
