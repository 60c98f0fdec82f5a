/*
 * Shows a live tracker that binds a Bluetooth LE service, connects to the device address saved in
 * the "setting" preferences, and counts the seconds spent in each of three states reported by the
 * device. Service callbacks drive the flow: the bound service connects, discovery enables
 * notifications, and each data packet is handed to the main thread. The first character of each
 * packet picks the current state and its animation, and the first packet starts a one-second
 * timer. Each tick credits one second to the current state and redraws the clock, percentage,
 * stars and heart colour. The bars are resized only from a global layout listener, using the green
 * container's width.
 */
package com.nortatra.newmandalascan;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("SetTextI18n")
public class TrackerView extends AppCompatActivity implements BluetoothLeService.BleCallback {

    private TextView timeTracker;
    private TextView averagePercentage;
    /**
     * Counts timer ticks since the first packet arrived and is shown as minutes and seconds.
     */
    private int totalSeconds = 0;
    /**
     * Pixel width of the green bar container, re-read on every layout pass; the state with the
     * largest count gets this full width.
     */
    private int maxWidth;
    /**
     * Seconds credited to each state; each tick adds one to exactly one of them, so their sum
     * equals totalSeconds.
     */
    private int statR = 0, statG = 0, statB = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable;
    /**
     * Current state: 0 before any recognised packet, 1 for R, 2 for B, 3 for G; updateSeconds
     * credits both 0 and 3 to green.
     */
    private int stat = 0;
    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    private ImageView star4;
    private ImageView star5;
    private ImageView heartImageView;
    private ImageView heartShadow;
    private ImageView heartOverlay;
    private ExecutorService executor;

    private BluetoothLeService mBluetoothLeService;
    /**
     * Falls back to "0" when no address has been saved.
     */
    private String bleaddr;
    /**
     * Set in connectBle so that onDestroy knows to unbind.
     */
    private boolean isServiceBound = false;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private ImageView gifImageView;
    private SysFunc.LoadingDialog loadingDialog;
    /**
     * Registers this activity as the BLE callback before calling connect, so the later connection,
     * discovery and data events reach it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //获取BluetoothLeService对象
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // When Bluetooth is not ready, the activity closes with a toast and makes no connect
            // attempt.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(TrackerView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            //设置Callback，监听bluetoothGatt事件
            mBluetoothLeService.setBleCallback(TrackerView.this);
            //连接指定的BLE地址，成功后会回调其中的onConnected函数，否则弹窗提示
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        //读取BLE地址
        bleaddr = sharedPref.getString("blesaddr", "0");
        //获取语言包设置
        int lang = sharedPref.getInt("lang", 0);
        SysFunc.setLang(this, lang);
        //绑定页面
        setContentView(R.layout.activity_tracker);

        //加载LoadingDialog
        loadingDialog = new SysFunc.LoadingDialog(this);

        //取消加载时关闭页面
        loadingDialog.setOnCancelListener(dialog -> {
            // Cancelling the loading dialog abandons the whole screen, not just the wait.
            finish();
        });
        //显示加载对话框
        loadingDialog.showDialog();
        //连接BLE
        connectBle();

        // These lookups can follow connectBle because the service connection is delivered later on
        // the main thread, after onCreate has returned.
        timeTracker = findViewById(R.id.timetrack);
        averagePercentage = findViewById(R.id.aveper);

        star1 = findViewById(R.id.star1);
        star2 = findViewById(R.id.star2);
        star3 = findViewById(R.id.star3);
        star4 = findViewById(R.id.star4);
        star5 = findViewById(R.id.star5);

        heartImageView = findViewById(R.id.heart);
        heartShadow = findViewById(R.id.heart_shadow);
        heartOverlay = findViewById(R.id.heart_overlay);

        gifImageView = findViewById(R.id.gifImageView);
        Glide.with(this)
                .asGif()
                .load(R.drawable.loadingww)
                .into(gifImageView);

        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(view -> finish());

        LinearLayout greenBarContainer = findViewById(R.id.greenBarContainer);
        LinearLayout blueBarContainer = findViewById(R.id.blueBarContainer);
        LinearLayout redBarContainer = findViewById(R.id.redBarContainer);

        greenText = findViewById(R.id.greenText);
        blueText = findViewById(R.id.blueText);
        redText = findViewById(R.id.redText);

        // 布局完成后再获取条形容器的宽度
        View rootView = findViewById(R.id.rootLayout);

        // This listener fires on every layout pass, not once, so the bars follow the counts
        // whenever the tree is laid out again.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            maxWidth = greenBarContainer.getWidth(); // 获取宽度

            // 按统计值更新条形宽度
            updateBarWidth(greenBarContainer, statG, R.id.greenBarView);
            updateBarWidth(blueBarContainer, statB, R.id.blueBarView);
            updateBarWidth(redBarContainer, statR, R.id.redBarView);
        });
        //返回键操作
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });

    }


    /**
     * 心形颜色设置
     *
     * @return 颜色
     */
    private int weightedColor() {
        // Each colour channel is that state's share of the total times 255; for example R=3, G=1,
        // B=0 gives total 4 and rgb(191, 63, 0). With no counts yet the heart is plain red.
        int total = statR + statG + statB;
        if (total <= 0) {
            return Color.RED;
        }

        float wRed = (float) statR / total;
        float wGreen = (float) statG / total;
        float wBlue = (float) statB / total;

        int r = (int) (255 * wRed);
        int g = (int) (255 * wGreen);
        int b = (int) (255 * wBlue);

        return Color.rgb(r, g, b);
    }

    private TextView greenText;
    private TextView blueText;
    private TextView redText;

    /**
     * 更新情绪播放比例条宽度
     *
     * @param container 容器
     * @param value     值
     * @param viewId    视图
     */
    private void updateBarWidth(LinearLayout container, int value, int viewId) {
        // 计算新的宽度
        int maxValue = Math.max(Math.max(statG, statB), Math.max(statR, 1));
        // The largest count, floored at 1 to avoid dividing by zero, maps to maxWidth; with G=10,
        // B=5, R=0 and maxWidth 600 the bars are 600, 300 and 0 px.
        int newWidth = (int) ((float) value / maxValue * maxWidth); // 计算新的宽度

        // 更新视图的 LayoutParams
        View barView = container.findViewById(viewId);
        // Setting the same size again would request one more layout, whose listener sets it again.
        if (barView.getLayoutParams().width != newWidth || barView.getLayoutParams().height != 60) {
            // The fixed height of 60 px must match the value in the check above, or every pass
            // would reset the params.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, 60); // 设置高度为60
            barView.setLayoutParams(params);
        }

        // 更新 statG、statB、statR 文本
        greenText.setText(String.valueOf(statG));
        blueText.setText(String.valueOf(statB));
        redText.setText(String.valueOf(statR));
    }

    /**
     * 更新平均百分比星星
     *
     * @param percentage 百分比
     */
    private void updateStarColors(int percentage) {
        int activeColor = ContextCompat.getColor(this, R.color.yellow); // 活动颜色
        int inactiveColor = ContextCompat.getColor(this, R.color.gray); // 非活动颜色

        // Integer division: 19 lights no star, 59 lights 2, and 100 lights all 5.
        int starsToHighlight = percentage / 20; // 计算要高亮的星星数量

        // 设置星星颜色
        star1.setColorFilter(starsToHighlight >= 1 ? activeColor : inactiveColor);
        star2.setColorFilter(starsToHighlight >= 2 ? activeColor : inactiveColor);
        star3.setColorFilter(starsToHighlight >= 3 ? activeColor : inactiveColor);
        star4.setColorFilter(starsToHighlight >= 4 ? activeColor : inactiveColor);
        star5.setColorFilter(starsToHighlight >= 5 ? activeColor : inactiveColor);
    }

    /**
     * 解析字符串，统计各情绪的播放时间
     * @param value 情绪字符串，按首字母R、B、G区分
     */
    private void runstat(String value) {
        if (value == null || value.isEmpty()) {
            //无数据，不处理
            return;
        }

        // Only the first character matters; any other first letter leaves the state and the
        // animation unchanged.
        char status = value.charAt(0);
        if (status == 'R') {
            // 红色状态
            stat = 1; // 更新状态
            Glide.with(this).asGif().load(R.drawable.scngifred).into(gifImageView);
        } else if (status == 'B') {
            // 蓝色状态
            stat = 2; // 更新状态
            Glide.with(this).asGif().load(R.drawable.scngifblue).into(gifImageView);
        } else if (status == 'G') {
            // 绿色状态
            stat = 3; // 更新状态
            Glide.with(this).asGif().load(R.drawable.scngifgreen).into(gifImageView);
        }
    }

    //启动计时器
    private void startTimer() {
        // 防止多次启动计时器
        if (timerRunnable != null) {
            return;
        }

        // The runnable reposts itself every second until onDestroy removes it.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                totalSeconds++;
                updateSeconds(); // 更新秒数
                updateUI(); // 更新界面
                handler.postDelayed(this, 1000); // 每秒更新一次
            }
        };

        // post runs the first tick at once, so a second is credited as soon as the first packet
        // arrives.
        handler.post(timerRunnable); // 启动计时器
    }

    //根据状态+1
    private void updateSeconds() {
        if (stat == 1) {
            statR++;
        } else if (stat == 2) {
            statB++;
        } else {
            // Reached for state 3 and also for state 0, so ticks before any recognised letter
            // count as green.
            statG++;
        }
    }

    @SuppressLint({"DefaultLocale", "UseCompatLoadingForColorStateLists"})
    private void updateUI() {
        // 更新时间显示
        int tempminute = totalSeconds / 60;
        int tempSecond = totalSeconds % 60;
        // Minutes are not wrapped into hours; 3725 seconds shows as "62:05".
        timeTracker.setText(String.format("%02d:%02d", tempminute, tempSecond));
        int average = calculateAveragePercentage();
        averagePercentage.setText(String.format("%d%%", average));
        updateStarColors(average);
        // 更新心形的颜色
        // 通过颜色加权更新心形颜色，根据播放时间统计
        heartImageView.setColorFilter(weightedColor());
        // 设置阴影颜色
        heartShadow.setColorFilter(Color.BLACK);
        heartShadow.setAlpha(0.3f);

        // 更新叠加层颜色
        heartOverlay.setColorFilter(weightedColor());
        heartOverlay.setAlpha(0.5f);
    }

    //计算情绪占播放时间比例
    private int calculateAveragePercentage() {
        // Blue time counts only half in the denominator; R=2, B=4, G=6 gives 2+2+6=10 and a result
        // of 60 percent green.
        double totalPlaytime = statR + (statB * 0.5) + statG;
        if (totalPlaytime <= 0) {
            return 0;
        }
        return (int) ((statG / totalPlaytime) * 100);
    }

    private void connectBle() {
        // 启动服务并连接设备
        Intent gattServiceIntent = new Intent(TrackerView.this, BluetoothLeService.class);
        // Binding is asynchronous; BIND_AUTO_CREATE starts the service if needed, and the result
        // arrives in serviceConnection.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        isServiceBound = true;
    }

    @Override
    public void onConnected() {
        // 设备连接后的延时操作
        mainThreadHandler.postDelayed(() -> {
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
            }
        }, 2000);
    }

    @Override
    public void onServicesDiscovered() {
        // 服务发现后后立即启用通知
        mBluetoothLeService.enableNotifications();
    }

    /**
     * BLE数据接收
     * @param data 传递BLE数据
     */
    @Override
    public void onDataAvailable(byte[] data) {
        if (data == null || data.length == 0) return;

        // Bytes are decoded with the platform default charset and trimmed; a whitespace-only
        // packet becomes empty, so runstat ignores it, but the timer still starts.
        String value = new String(data).trim();

        // BLE callbacks may arrive off the main thread, so all state and view changes are made on
        // the UI thread.
        runOnUiThread(() -> {
            runstat(value);
            startTimer();
            updateUI();
        });
    }

    @Override
    public void onDisconnected() {
        // Any disconnect ends the session, and the counts are lost with the activity.
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticking runnable so it no longer updates views after the activity is gone.
        handler.removeCallbacks(timerRunnable);
        if (isServiceBound) {
            unbindService(serviceConnection);
        }
        if (mBluetoothLeService != null) {
            // Clears the callback so the service stops calling into the destroyed activity.
            mBluetoothLeService.setBleCallback(null);
        }
        executor.shutdown();
    }
}
