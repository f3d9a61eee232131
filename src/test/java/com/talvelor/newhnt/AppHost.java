package com.talvelor.newhnt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.talvelor.newhnt.data.LoginRepository;
import com.talvelor.newhnt.data.RefreshBD;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the system does for the app on a device and Robolectric leaves out: the back-end stand-in
 * (stubs/backend/BackendStub.java, its own process on 127.0.0.1:443 for the whole test JVM), the
 * manifest's androidx.startup provider (WorkManager), and starting the activities the app asks for.
 */
public final class AppHost {
    private AppHost() {
    }

    /** What every test and the start need first: the stand-in, WorkManager, no activities yet. */
    public static void prepare() throws Exception {
        startBackend();
        installStartupProvider();
        STARTED.clear();
    }

    /**
     * Each test's Application starts as in a new process: without the app's and the libraries'
     * singletons of an earlier test's process (TestApp calls this before the app's own onCreate).
     */
    static void newProcess() throws Exception {
        // the earlier process's background work (the app's executors, OkHttp calls) ends first, or it
        // would write its results into this one
        for (int i = 0; i < 400 && busy(); i++) Thread.sleep(100);
        String[][] statics = {{LoginRepository.class.getName(), "instance"}, {SharedPrefSingleton.class.getName(), "instance"},
                {WorkManagerImpl.class.getName(), "sDelegatedInstance"}, {WorkManagerImpl.class.getName(), "sDefaultInstance"},
                {AppInitializer.class.getName(), "sInstance"}};
        for (String[] field : statics) {
            Field instance = Class.forName(field[0]).getDeclaredField(field[1]);
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Lets the app run (see run) until the condition holds, at most 30 s of its time. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) run(100);
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Lets the app run until its background work (executors, OkHttp calls) has ended. */
    public static void settle() throws Exception {
        for (int quiet = 0, i = 0; quiet < 3 && i < 400; i++) {
            run(100);
            quiet = busy() ? 0 : quiet + 1;
        }
    }

    private static boolean busy() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getState() == Thread.State.RUNNABLE
                && (t.getName().matches("pool-\\d+-thread-\\d+") || t.getName().startsWith("OkHttp http")));
    }

    /**
     * Starts the stand-in once per JVM (the sandboxes' class loaders share the system properties), on
     * the address that stubs/backend/hosts gives the app's host names.
     */
    public static synchronized void startBackend() throws Exception {
        String address = Files.readAllLines(Paths.get("stubs/backend/hosts")).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).findFirst().orElseThrow().split("\\s+")[0];
        if (System.getProperties().get("newhnt.backend") != null) return;
        // one left by a test JVM that crashed holds that run's state: a run starts with the data file's
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("BackendStub.java --bind " + address + " "))
                .forEach(ProcessHandle::destroy);
        while (listening(address)) Thread.sleep(100);
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process server = new ProcessBuilder(java, "stubs/backend/BackendStub.java", "--bind", address,
                "--keystore", "target/stub/server.p12").redirectErrorStream(true).start();
        System.getProperties().put("newhnt.backend", server);
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line; (line = out.readLine()) != null; ) {
            System.out.println("[backend] " + line);
            if (line.contains("listening")) break;
        }
        if (!server.isAlive()) throw new IllegalStateException("the back-end stand-in did not start");
        Thread drain = new Thread(() -> out.lines().forEach(l -> System.out.println("[backend] " + l)));
        drain.setDaemon(true);
        drain.start();
    }

    private static boolean listening(String address) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(address, 443), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Installs the androidx.startup provider the manifest declares (it initialises WorkManager). */
    public static void installStartupProvider() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.talvelor.newhnt.androidx-startup");
    }

    /** The device's network: "WIFI", "MOBILE" or "NONE". */
    public static void useNetwork(String type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo active = type.equals("WIFI") ? wifi : type.equals("MOBILE") ? mobile : null;
        shadowOf(cm).setActiveNetworkInfo(active);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, active == wifi ? wifi : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, active == mobile ? mobile : null);
    }

    /** Stores what a finished login leaves behind for one of the stand-in's accounts. */
    public static void signedIn(String contract, String password, String phone, String email) {
        SharedPrefSingleton prefs = SharedPrefSingleton.getInstance(RuntimeEnvironment.getApplication());
        prefs.put("firstrun", true);
        prefs.put("phonenumber", phone);
        prefs.put("email", email);
        prefs.put("current_contract", contract);
        prefs.put("password", password);
        prefs.put("appid", "Andr0" + phone.substring(1, 4) + phone.substring(6, 9) + phone.substring(10, 12) + phone.substring(13, 15));
    }

    /** Runs one RefreshBD refresh, as the app's screens start it, and returns its result. */
    public static String refresh() throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        new RefreshBD(RuntimeEnvironment.getApplication()).setCallback(new RefreshBD.RefreshCallback() {
            @Override
            public void onRefreshStarted() {
            }

            @Override
            public void onRefreshCompleted(String result) {
                done.complete(result);
            }

            @Override
            public void onRefreshError(String error) {
                done.complete(error);
            }
        }).refreshData();
        while (!done.isDone()) run(100);
        return done.get();
    }

    /** Starts the manifest's launcher activity the way the launcher does. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, launcher.activityInfo.name);
        return start(main);
    }

    /** Creates and resumes the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        STARTED.add(controller);
        return controller.get();
    }

    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

    /**
     * Lets the app run for the given time (the main looper's clock and real time for its threads),
     * starting every activity it asks for; returns the activity on top that is not finishing.
     */
    public static Activity run(long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    start(next);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            if (!STARTED.get(i).get().isFinishing()) return STARTED.get(i).get();
        }
        return null;
    }

    /** Saves what the activity's window shows as a PNG. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
