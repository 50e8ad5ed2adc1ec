package dev.local.sunwindowdemo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Base of the test pages: a vertical body inside a ScrollView, built in code, and the backend
 * state learned from the engine's RESULT broadcasts.
 */
abstract class DemoActivity extends Activity {
    LinearLayout body;
    /**
     * Shows the backend report; stays null until the page assigns it.
     */
    TextView status;
    boolean backendCompatible;
    boolean hostConnected;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Only results sent by the system server (uid 1000) count.
            if (!Wire.RESULT.equals(intent.getAction())
                    || getSentFromUid() != android.os.Process.SYSTEM_UID) return;
            // A missing or different protocol means the backend loaded another module version.
            backendCompatible = intent.getIntExtra("protocol", 0) == Wire.PROTOCOL;
            hostConnected = backendCompatible && intent.getBooleanExtra("hostConnected", false);
            if (status != null) status.setText(backendCompatible
                    ? String.valueOf(intent.getStringExtra("report"))
                    : "请重启手机，使系统后端与当前模块版本一致。");
            if (backendCompatible) onBackendResult(intent);
        }
    };

    /**
     * The receiver lives from onCreate to onDestroy: the engine moves a closed window's task to the
     * back before it reports SLOT_CLOSED, so a stopped page still has to hear it.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        registerReceiver(receiver, new IntentFilter(Wire.RESULT), Wire.PERMISSION, null,
                Context.RECEIVER_EXPORTED);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(18), dp(18), dp(18));
        ScrollView scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        scroll.addView(body, new ScrollView.LayoutParams(-1, -2));
        setContentView(scroll);
    }

    /** Each start asks the backend for a fresh STATUS. */
    @Override protected void onStart() {
        super.onStart();
        Wire.send(this, "STATUS");
    }

    @Override protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Called for every compatible result after the fields above are updated.
     */
    void onBackendResult(Intent data) {}

    TextView text(String value, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setPadding(0, dp(6), 0, dp(6));
        body.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    void button(String label, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setOnClickListener(ignored -> action.run());
        body.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
