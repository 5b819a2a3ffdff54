/*
 * Stand-in for the uni-app host, the program that loads these plug-ins: it starts a host Activity
 * on Robolectric, makes the app's main process recognisable, grants what a user grants at the
 * prompts, sets up the printer stand-in, creates the JS module as the host does, and plays a file
 * of JS calls, one JSON object a line, printing every callback payload as JS receives it.
 * It runs only when asked:  mvn -q test -Dtest=HostRunner -Dcalls=FILE
 *
 * Lines of the calls file (blank lines and lines starting with # are skipped):
 *   {"printer": {"mac": "00:11:22:AA:BB:CC", "model": "CT320B", "battery": 80}}  the printer and its state
 *   {"deny": ["android.permission.BLUETOOTH_SCAN"]}    permissions the user refuses (all others granted)
 *   {"bluetooth": false}                               Bluetooth switched off (true: on again)
 *   {"module": "TestModule", "method": "testAsyncFunc", "options": {...}, "wait": 2000}
 *                                                      a JS call; then waits that many ms (1000 unless given)
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvanor.ctpl.TestModule;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.printer.LabelPrinter;

@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File output = new File("target/host");
    private HostActivity activity;
    private LabelPrinter printer;
    private TestModule testModule;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("name the calls file: -Dcalls=FILE");
        }
        AppProcess.markMainProcess(app);
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            JSONObject step = JSON.parseObject(line);
            if (step.containsKey("printer")) {
                setUpPrinter(step.getJSONObject("printer"));
            } else if (step.containsKey("deny")) {
                shadowOf(app).denyPermissions(step.getJSONArray("deny").toJavaList(String.class).toArray(new String[0]));
            } else if (step.containsKey("bluetooth")) {
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(step.getBooleanValue("bluetooth"));
            } else if (step.containsKey("module")) {
                call(step);
                idle(step.containsKey("wait") ? step.getLongValue("wait") : 1000);
            }
        }
        if (printer != null) {
            for (String command : printer.log.toArray(new String[0])) {
                System.out.println("printer: " + command);
            }
            for (File label : printer.labels.toArray(new File[0])) {
                System.out.println("label: " + label.getPath());
            }
        }
    }

    private void setUpPrinter(JSONObject settings) throws Exception {
        printer = new LabelPrinter(app, settings.getString("mac"), output);
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            if (!entry.getKey().equals("mac")) {
                Field field = LabelPrinter.class.getField(entry.getKey());
                field.set(printer, settings.getObject(entry.getKey(), field.getType()));
            }
        }
        printer.attachBle();
    }

    private void call(JSONObject step) throws Exception {
        String module = step.getString("module");
        JSONObject options = step.getJSONObject("options");
        if ("TestModule".equals(module)) {
            if (testModule == null) {
                testModule = new TestModule();
                testModule.mUniSDKInstance = new UniSDKInstance(activity);
            }
            UniJSCallback callback = new UniJSCallback() {
                @Override
                public void invoke(Object data) {
                    System.out.println("callback: " + data);
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    System.out.println("callback: " + data);
                }
            };
            TestModule.class.getMethod(step.getString("method"), JSONObject.class, UniJSCallback.class)
                    .invoke(testModule, options == null ? new JSONObject() : options, callback);
        } else {
            throw new IllegalArgumentException("no module " + module);
        }
    }

    /** Runs the main looper for a while, so that asynchronous answers arrive. */
    private static void idle(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
