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
 *   {"grant": ["android.permission.CAMERA"]}           permissions the user grants again
 *   {"bluetooth": false}                               Bluetooth switched off (true: on again)
 *   {"media": ["examples/photo.png"]}                  images put in the media store, the last the newest
 *   {"camera": "examples/qr.png", "rotation": 90}      the picture the camera sees, and its rotation
 *   {"tap": "shutter"}                                 a tap on the camera overlay: shutter, album,
 *                                                      thumbnail:N or tab:LABEL
 *   {"screenshot": "target/host/screen.png"}           the host Activity as a PNG
 *   {"module": "TestModule", "method": "testAsyncFunc", "options": {...}, "wait": 2000}
 *   {"module": "mhmRecentPhotos", "method": "getRecentPhotosByJs", "options": {"count": 2}}
 *   {"module": "mhmSmartCamera", "method": "setSimilarGoodsCameraModeByJs", "args": ["scan"]}
 *       a JS call: TestModule gets options and a callback; a UTS plug-in's function gets its
 *       *OptionsJSONObject filled from options, with a callback for each of its callback fields,
 *       or the plain args. Then the runner waits that many ms (1000 unless given).
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.camera.view.LifecycleCameraController;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvanor.ctpl.TestModule;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSArray;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
        startHost(app);
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        UTSAndroid.setHostActivity(activity);
        MediaStoreProvider.install();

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
            } else if (step.containsKey("grant")) {
                shadowOf(app).grantPermissions(step.getJSONArray("grant").toJavaList(String.class).toArray(new String[0]));
            } else if (step.containsKey("media")) {
                for (String image : step.getJSONArray("media").toJavaList(String.class)) {
                    MediaStoreProvider.add(new File(image));
                }
            } else if (step.containsKey("camera")) {
                LifecycleCameraController.setScene(BitmapFactory.decodeFile(step.getString("camera")));
                LifecycleCameraController.setSceneRotation(step.getIntValue("rotation"));
            } else if (step.containsKey("tap")) {
                CameraOverlay.tap(activity, step.getString("tap"));
                idle(1000);
            } else if (step.containsKey("screenshot")) {
                screenshot(new File(step.getString("screenshot")));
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

    /** The host's part before any call: the app's main process, every permission granted, Bluetooth on. */
    public static void startHost(Application app) throws PackageManager.NameNotFoundException {
        AppProcess.markMainProcess(app);
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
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
            Class<?> index = Class.forName("uts.sdk.modules." + module + ".IndexKt");
            for (Method method : index.getMethods()) {
                if (method.getName().equals(step.getString("method"))) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] args = new Object[types.length];
                    JSONArray plain = step.getJSONArray("args");
                    for (int i = 0; i < types.length; i++) {
                        args[i] = UTSJSONObject.class.isAssignableFrom(types[i])
                                ? jsOptions(types[i], options == null ? new JSONObject() : options)
                                : convert(plain.get(i), types[i]);
                    }
                    Object result = method.invoke(null, args);
                    if (method.getReturnType() != void.class) {
                        System.out.println("return: " + JSON.toJSONString(result));
                    }
                    return;
                }
            }
            throw new IllegalArgumentException("no function " + step.getString("method") + " in " + module);
        }
    }

    /** The options object a UTS function takes, as the host fills it from the JS object. */
    private static Object jsOptions(Class<?> type, JSONObject options) throws Exception {
        Object target = type.getDeclaredConstructor().newInstance();
        for (Method setter : type.getMethods()) {
            if (!setter.getName().startsWith("set") || setter.getParameterCount() != 1) {
                continue;
            }
            String key = Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4);
            Class<?> parameter = setter.getParameterTypes()[0];
            if (parameter == UTSCallback.class) {
                setter.invoke(target, new UTSCallback() {
                    @Override
                    public Object invoke(Object... args) {
                        System.out.println("callback: " + key + JSON.toJSONString(args));
                        return null;
                    }
                });
            } else if (options.containsKey(key)) {
                setter.invoke(target, convert(options.get(key), parameter));
            }
        }
        return target;
    }

    private static Object convert(Object value, Class<?> type) throws Exception {
        if (type == Number.class && value instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) value).doubleValue();
        }
        if (UTSArray.class.isAssignableFrom(type)) {
            UTSArray<Object> array = new UTSArray<>();
            array.addAll((JSONArray) value);
            return array;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Constructor<?> constructor : type.getConstructors()) {
                if (constructor.getParameterCount() == object.size()) {
                    Object[] args = new Object[object.size()];
                    int i = 0;
                    for (Object field : object.values()) {
                        args[i] = convert(field, constructor.getParameterTypes()[i]);
                        i++;
                    }
                    return constructor.newInstance(args);
                }
            }
        }
        return value;
    }

    /** Draws the host Activity's window into a PNG. */
    private void screenshot(File file) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }

    /** Runs the main looper for a while, so that asynchronous answers arrive. */
    public static void idle(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
