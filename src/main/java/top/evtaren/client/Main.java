/*
 * Runs a single-screen activity that fetches a WireGuard profile with a pasted device code and
 * brings one shared tunnel up or down through a GoBackend. onCreate builds the views in code and
 * creates the backend once per process. onResume and onPause publish the front instance in the
 * static visible field, so tunnel callbacks and worker results reach whichever page is showing. A
 * tap goes through toggle, which checks the code and asks for VPN consent when needed. It then
 * goes to run, which sets the static busy flag, does the network and backend calls on one worker
 * thread, and reports back on the UI thread.
 */
package top.evtaren.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class Main extends Activity {
    /**
     * One worker thread, so connect and disconnect jobs never overlap; being static, it outlives
     * activity recreation.
     */
    private static final ExecutorService work = Executors.newSingleThreadExecutor();
    private static GoBackend engine;
    /**
     * Holds the instance between onResume and onPause, or null; it is read from backend and worker
     * threads, hence volatile.
     */
    private static volatile Main visible;
    /**
     * True from the start of run until its job finishes; it blocks a second job and keeps the
     * button disabled meanwhile.
     */
    private static volatile boolean busy;
    private static final Tunnel tunnel = new Tunnel() {
        public String getName() {
            return "EvtaRen";
        }

        // May be called off the UI thread, so the refresh is posted to the front page; with no
        // page showing, the change is dropped and the next onResume picks it up.
        public void onStateChange(State state) {
            Main page = visible;
            if (page != null) page.runOnUiThread(page::update);
        }
    };

    private EditText code;
    private TextView status;
    private TextView hint;
    private Button connect;

    /**
     * Converts dp to pixels, e.g. dp(26) at density 2.75 gives 71.5, rounded to 72.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private TextView line(LinearLayout box, String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(7), 0, dp(7));
        box.addView(view);
        return view;
    }

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Built from the application context and kept across recreated activities, so the tunnel
        // state survives rotation.
        if (engine == null) engine = new GoBackend(getApplicationContext());
        ScrollView scroll = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(26), dp(42), dp(26), dp(30));
        box.setBackgroundColor(0xfff4f8fa);
        scroll.addView(box);

        line(box, "帆径   EvtaRen", 32, 0xff123d56);
        line(box, "洛杉矶", 24, 0xff17536b);
        status = line(box, "", 19, 0xff116275);
        line(box, "设备码", 15, 0xff243f50);
        code = new EditText(this);
        code.setSingleLine(true);
        code.setHint("从会员中心添加设备后粘贴");
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Prefills the last code that led to a successful connect request.
        code.setText(getSharedPreferences("sail", MODE_PRIVATE).getString("device", ""));
        box.addView(code);
        connect = new Button(this);
        connect.setOnClickListener(v -> toggle());
        box.addView(connect);
        hint = line(box, "连接期间，设备流量经洛杉矶转发。", 15, 0xff4c626a);
        Button account = new Button(this);
        account.setText("打开会员中心");
        account.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-service.example/#member"))));
        box.addView(account);
        setContentView(scroll);
    }

    @Override protected void onResume() {
        super.onResume();
        visible = this;
        update();
    }

    @Override protected void onPause() {
        if (visible == this) visible = null;
        super.onPause();
    }

    private boolean up() {
        return engine.getState(tunnel) == Tunnel.State.UP;
    }

    /**
     * The code field is locked while the tunnel is up or a job runs, but the button only while a
     * job runs, so it still works for disconnecting.
     */
    private void update() {
        boolean ready = up();
        status.setText(ready ? "隧道已开启" : "尚未连接");
        connect.setText(ready ? "断开连接" : "连接节点");
        connect.setEnabled(!busy);
        code.setEnabled(!ready && !busy);
    }

    /**
     * Disconnecting skips all checks. Connecting needs exactly 43 letters, digits, '_' or '-'
     * after trimming, so a 42-character paste is rejected before any request.
     */
    private void toggle() {
        if (up()) {
            run(true);
            return;
        }
        String text = code.getText().toString().trim();
        if (!text.matches("[A-Za-z0-9_-]{43}")) {
            code.setError("请输入完整设备码");
            return;
        }
        // prepare returns null once VPN consent is granted; otherwise the consent screen opens and
        // onActivityResult continues with run.
        Intent ask = VpnService.prepare(this);
        if (ask != null) {
            startActivityForResult(ask, 7);
            return;
        }
        run(false);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request code 7 matches the one passed in toggle; any other request code is ignored here.
        if (request == 7 && result == RESULT_OK) {
            run(false);
        } else if (request == 7) {
            hint.setText("系统未授予 VPN 权限");
        }
    }

    private void run(boolean stop) {
        if (busy) return;
        busy = true;
        // Read on the UI thread before the job starts, since the worker must not touch views.
        String text = code.getText().toString().trim();
        update();
        hint.setText(stop ? "正在断开…" : "正在获取设备配置…");
        work.execute(() -> {
            String result;
            try {
                if (stop) {
                    engine.setState(tunnel, Tunnel.State.DOWN, null);
                } else {
                    HttpsURLConnection link = (HttpsURLConnection) new URL("https://vpn-service.example/api/profile").openConnection();
                    // Redirects are not followed, so any 3xx response lands in the non-200 branch
                    // below.
                    link.setInstanceFollowRedirects(false);
                    link.setRequestProperty("Authorization", "Bearer " + text);
                    link.setConnectTimeout(10000);
                    link.setReadTimeout(10000);
                    JSONObject node;
                    try {
                        // Any status other than 200 becomes an IOException whose message is shown
                        // in the hint.
                        if (link.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("请检查设备码、流量和到期时间");
                        try (BufferedReader input = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8))) {
                            // Only the first line of the body is parsed, so the JSON must arrive
                            // on one line.
                            node = new JSONObject(input.readLine());
                        }
                    } finally {
                        link.disconnect();
                    }
                    // Build a WireGuard config from the profile returned by the server
                    String raw = "[Interface]\nPrivateKey = " + node.getString("private") +
                        "\nAddress = " + node.getString("address") + "/32, fd89::2/128" +
                        "\nDNS = 1.1.1.1\nMTU = 1280\n[Peer]\nPublicKey = " + node.getString("public") +
                        "\nEndpoint = " + node.getString("endpoint") +
                        "\nAllowedIPs = 0.0.0.0/0, ::/0\nPersistentKeepalive = 25\n";
                    // A failure while parsing or applying the config throws into the catch below,
                    // and the code is then not saved.
                    engine.setState(tunnel, Tunnel.State.UP, Config.parse(new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8))));
                    getSharedPreferences("sail", MODE_PRIVATE).edit().putString("device", text).apply();
                }
                result = stop ? "已断开" : "系统 VPN 已启动，可打开网页验证连接。";
            } catch (Exception error) {
                result = "连接失败。" + (error.getMessage() == null ? "请检查网络。" : error.getMessage());
            }
            // Cleared before posting, so the update below re-enables the button.
            busy = false;
            String shown = result;
            runOnUiThread(() -> {
                // A page recreated meanwhile is the one in front, so it gets the outcome.
                Main page = visible == null ? this : visible;
                page.update();
                page.hint.setText(shown);
            });
        });
    }
}
