/*
 * Builds each hop from the single ping run for that TTL, parsing its output line by line. A
 * background thread runs ping for TTL 1, 2, 3 and so on, posting every hop to the list through
 * runOnUiThread and reporting at the end whether the host answered. The destroyed flag and
 * currentProcess are shared between the UI thread and the trace thread, letting onDestroy end the
 * loop and kill a running ping. The running flag and the disabled button keep two traces from
 * running at once.
 */
package com.talvelor.newhnt.ui.trace;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talvelor.newhnt.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Трассировка маршрута до введённого узла системной командой ping с растущим TTL
 * ("ping -c 1 -t <ttl> <host>"): каждый шаг даёт строку списка (номер, адрес, время).
 * The trace stops when the host answers, when a hop reports anything other than
 * "Time to live exceeded" (for example "Destination Host Unreachable"), or after MAX_TTL hops.
 */
public class TraceActivity extends AppCompatActivity {
    private static final String TAG = "АВ - TraceActivity";
    /**
     * Upper bound on hops; after 30 TTLs without an answer the trace ends with the red icon.
     */
    private static final int MAX_TTL = 30;

    // "From 192.0.2.1 icmp_seq=1 Time to live exceeded", "From gw (192.0.2.1) ...", "From 192.0.2.1: ..."
    private static final Pattern FROM_PATTERN = Pattern.compile("From\\s+([^\\s:]+):?(?:\\s+\\(([^)]+)\\))?");
    // "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.113 ms", "64 bytes from localhost (127.0.0.1): ..."
    private static final Pattern REPLY_PATTERN = Pattern.compile("bytes from\\s+([^\\s:]+):?(?:\\s+\\(([^)]+)\\))?");
    /**
     * Captures the number in "time=0.113 ms" or "time<1 ms" as group 1.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("time[=<]([\\d.]+)\\s*ms");

    private EditText editTextPing;
    private Button buttonLaunch;
    private ProgressBar progressBarPing;
    private ImageView imageViewStatusPing;
    private HopAdapter hopAdapter;

    /**
     * Volatile because onDestroy writes it on the UI thread while the trace thread reads it before
     * each TTL.
     */
    private volatile boolean destroyed = false;
    /**
     * Set by the trace thread for each ping and read by onDestroy on the UI thread, hence
     * volatile.
     */
    private volatile Process currentProcess;
    /**
     * Read and written only on the UI thread: in startTrace and inside the final runOnUiThread
     * block.
     */
    private boolean running = false;

    /** One line of the trace. */
    private static class Hop {
        final int number;
        final String ip;
        final String time;

        Hop(int number, String ip, String time) {
            this.number = number;
            this.ip = ip;
            this.time = time;
        }
    }

    /** Result of one ping run: the hop line plus whether the target answered or the trace must stop. */
    private static class PingResult {
        Hop hop;
        /**
         * Set when a reply line was seen, meaning the target itself answered at this TTL.
         */
        boolean reached;
        /**
         * Set when a hop reported an error other than TTL exceeded, or ping itself failed, so
         * later TTLs cannot help.
         */
        boolean stop;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        editTextPing = findViewById(R.id.editTextPing);
        buttonLaunch = findViewById(R.id.buttonLaunch);
        progressBarPing = findViewById(R.id.progressBarPing);
        imageViewStatusPing = findViewById(R.id.imageViewStatusPing);
        ListView listViewTraceroute = findViewById(R.id.listViewTraceroute);

        hopAdapter = new HopAdapter(this);
        listViewTraceroute.setAdapter(hopAdapter);

        progressBarPing.setVisibility(View.GONE);
        imageViewStatusPing.setVisibility(View.GONE);

        buttonLaunch.setOnClickListener(v -> startTrace());
    }

    private void startTrace() {
        // Ignores taps while a trace is running; the button is also disabled until it ends.
        if (running) return;

        String host = editTextPing.getText().toString().trim();
        if (host.isEmpty()) {
            Toast.makeText(this, R.string.no_text, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isNetworkConnected()) {
            Toast.makeText(this, R.string.no_connectivity, Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d(TAG, "Запуск трассировки до " + host);
        running = true;
        // Clears the previous trace's rows before the new one starts.
        hopAdapter.clear();
        buttonLaunch.setEnabled(false);
        imageViewStatusPing.setVisibility(View.GONE);
        progressBarPing.setVisibility(View.VISIBLE);

        // ping blocks for each hop, so the loop runs on its own thread to keep the UI responsive.
        new Thread(() -> trace(host)).start();
    }

    // Runs on the background thread; every view change goes through runOnUiThread.
    private void trace(String host) {
        boolean reached = false;
        try {
            // Ends before the next TTL once the activity is destroyed.
            for (int ttl = 1; ttl <= MAX_TTL && !destroyed; ttl++) {
                PingResult result = ping(host, ttl);
                if (result.hop != null) {
                    Hop hop = result.hop;
                    runOnUiThread(() -> hopAdapter.add(hop));
                }
                if (result.reached) {
                    reached = true;
                    break;
                }
                if (result.stop) break;
            }
        } catch (IOException e) {
            Log.e(TAG, "Команда ping недоступна", e);
            runOnUiThread(() -> Toast.makeText(this, R.string.no_ping, Toast.LENGTH_LONG).show());
        } catch (InterruptedException e) {
            Log.d(TAG, "Трассировка прервана");
        }

        // A final copy, because the lambda cannot capture the reassigned local.
        boolean finalReached = reached;
        Log.d(TAG, "Трассировка завершена, узел " + (reached ? "доступен" : "недоступен"));
        // Runs on every path, including after errors, so the button is always re-enabled and a
        // status icon shown.
        runOnUiThread(() -> {
            running = false;
            buttonLaunch.setEnabled(true);
            progressBarPing.setVisibility(View.GONE);
            imageViewStatusPing.setImageResource(finalReached ? R.drawable.ic_check_circle_green : R.drawable.ic_close_red_24dp);
            imageViewStatusPing.setVisibility(View.VISIBLE);
        });
    }

    private PingResult ping(String host, int ttl) throws IOException, InterruptedException {
        long startTime = System.currentTimeMillis();
        // Sends one probe (-c 1) with the TTL set by -t. stderr is merged into stdout so error
        // messages are read in the same loop.
        Process process = new ProcessBuilder("ping", "-c", "1", "-t", String.valueOf(ttl), host)
                .redirectErrorStream(true)
                .start();
        // Stored so that onDestroy can kill this process while it waits.
        currentProcess = process;

        PingResult result = new PingResult();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            // Reads all output until ping exits, before waitFor, so the process never blocks on a
            // full output pipe.
            while ((line = reader.readLine()) != null) {
                Log.d(TAG, "ping ttl=" + ttl + ": " + line);
                Matcher reply = REPLY_PATTERN.matcher(line);
                Matcher from = FROM_PATTERN.matcher(line);
                // Only the first matching line sets the hop; a reply line is tried before a From
                // line, and later lines are ignored.
                if (result.hop == null && reply.find()) {
                    Matcher time = TIME_PATTERN.matcher(line);
                    String timeText = time.find() ? time.group(1) + " ms" : elapsed(startTime);
                    result.hop = new Hop(ttl, address(reply), timeText);
                    result.reached = true;
                } else if (result.hop == null && from.find()) {
                    result.hop = new Hop(ttl, address(from), elapsed(startTime));
                    // Only "Time to live exceeded" means the route goes on past this hop.
                    result.stop = !line.contains("exceeded");
                }
            }
        }
        // Waited for only after the output ends, so the exit code is final.
        int exitCode = process.waitFor();

        if (result.hop == null) {
            // Exit code 1 with no matching line gives a "*" timeout row, and the trace goes on to
            // the next TTL.
            if (exitCode == 1) {
                // No answer within ping's wait time.
                result.hop = new Hop(ttl, "*", getString(R.string.timeout));
            } else {
                // Exit code 2: unknown host or another ping error.
                result.hop = new Hop(ttl, getString(R.string.error), "");
                result.stop = true;
            }
        }
        return result;
    }

    private static String address(Matcher matcher) {
        return matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
    }

    /**
     * Wall time since just before the process started, so it includes process startup and is
     * coarser than ping's own time value.
     */
    private static String elapsed(long startTime) {
        return String.format(Locale.US, "%d ms", System.currentTimeMillis() - startTime);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active connected network, the trace is not started.
        if (connectivityManager == null) return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before killing the process so the loop does not start another TTL. Destroying the
        // process ends readLine and waitFor in ping.
        destroyed = true;
        Process process = currentProcess;
        if (process != null) {
            process.destroy();
        }
    }

    /** Rows of item_trace_list: hop number, address, time. */
    private static class HopAdapter extends ArrayAdapter<Hop> {
        /**
         * No view holder is used: getView looks up all three text views on every bind.
         */
        HopAdapter(Context context) {
            super(context, R.layout.item_trace_list);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_trace_list, parent, false);
            }
            Hop hop = getItem(position);
            ((TextView) convertView.findViewById(R.id.textViewNumber)).setText(String.valueOf(hop.number));
            ((TextView) convertView.findViewById(R.id.textViewIp)).setText(hop.ip);
            ((TextView) convertView.findViewById(R.id.textViewTime)).setText(hop.time);
            return convertView;
        }
    }
}
