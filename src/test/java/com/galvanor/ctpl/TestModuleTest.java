package com.galvanor.ctpl;

import static com.pelrotor.ctprinter.ctpl.SdkHarness.MAC;
import static com.pelrotor.ctprinter.ctpl.SdkHarness.await;
import static com.pelrotor.ctprinter.ctpl.SdkHarness.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelrotor.ctprinter.ctpl.CTPL;
import com.pelrotor.ctprinter.ctpl.SdkHarness;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.host.HostActivity;
import stubs.printer.LabelPrinter;

/** Each JS operation, called as the uni-app host calls the module, against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {
    /**
     * Address of the second printer that replaceMovesToTheNewPrinter attaches and switches to.
     */
    static final String MAC2 = "00:11:22:AA:BB:DD";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SdkHarness sdk;
    private LabelPrinter printer;
    private TestModule module;
    /**
     * Callbacks can land on other threads, so the list is synchronized; both invoke paths record
     * alike, since the tests do not tell one-shot from kept-alive answers.
     */
    private final List<JSONObject> answers = Collections.synchronizedList(new ArrayList<>());
    private final UniJSCallback js = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            answers.add(JSON.parseObject(data.toString()));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answers.add(JSON.parseObject(data.toString()));
        }
    };

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness(folder.newFolder("labels"));
        printer = sdk.printer.attachBle();
        // TestModule keeps this state in static fields, so each test resets it before building a
        // fresh module; otherwise values left by one test would carry into the next.
        TestModule.app = null;
        TestModule.keepCb = null;
        TestModule.pageAlive = true;
        TestModule.pauseTask = null;
        TestModule.pauseDevice = null;
        module = new TestModule();
        // The module gets a host instance wrapping a HostActivity that Robolectric has taken
        // through setup.
        module.mUniSDKInstance = new UniSDKInstance(Robolectric.buildActivity(HostActivity.class).setup().get());
    }

    private void call(String options) {
        module.testAsyncFunc(JSON.parseObject(options), js);
    }

    private boolean answered(String key, Object value) {
        // Streaming over a synchronized list needs the list's own lock, held here while answers
        // may still be added from other threads.
        synchronized (answers) {
            return answers.stream().anyMatch(a -> value.equals(a.get(key)));
        }
    }

    private void connect() {
        call("{operation:'OP_CONNECT', bleMac:'" + MAC + "'}");
        await(() -> answered("Model", "CT320B"));
        answers.clear();
    }

    /**
     * Writes a white PNG with a black bar from x 16 to 48 and y 16 to height minus 16; in a 96 by
     * 64 image, pixel (30,30) falls in the bar and (70,30) outside it, which the label checks rely
     * on.
     */
    private String image(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        new Canvas(bitmap).drawRect(16, 16, 48, height - 16, black);
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Counts print commands the printer logged, whatever their arguments.
     */
    private long printed() {
        return printer.log.stream().filter(line -> line.startsWith("PRINT ")).count();
    }

    @Test
    public void connectAnswersAndTheModelFollows() {
        call("{operation:'OP_CONNECT', bleMac:'" + MAC + "'}");
        await(() -> answered("isConnect", true) && answered("Model", "CT320B"));
        assertTrue(CTPL.getInstance().isConnected());

        // A second connect to the same address is refused at once with a message, not redone.
        call("{operation:'OP_CONNECT', bleMac:'" + MAC + "'}");
        assertTrue(answered("msg", "printer has connected"));
    }

    @Test
    public void connectRefusals() {
        call("{operation:'OP_CONNECT', bleMac:'not a mac'}");
        assertTrue(answered("msg", "mac address invalidate"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        call("{operation:'OP_CONNECT', bleMac:'" + MAC + "'}");
        // Indexes count answers from the start: index 0 is the invalid-address reply, so each
        // later refusal lands one slot further.
        assertEquals("permission", answers.get(1).getString("msg"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // Bluetooth is on again here, so only the denied scan permission causes this refusal.
        shadowOf(sdk.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        call("{operation:'OP_CONNECT', bleMac:'" + MAC + "'}");
        assertEquals("permission", answers.get(2).getString("msg"));
        assertFalse(CTPL.getInstance().isConnected());

        // Without bleMac the address check fails with the same message as a malformed one.
        call("{operation:'OP_CONNECT'}");
        assertEquals("mac address invalidate", answers.get(3).getString("msg"));
    }

    @Test
    public void replaceMovesToTheNewPrinter() throws Exception {
        LabelPrinter second = new LabelPrinter(sdk.app, MAC2, folder.newFolder("second")).attachBle();
        second.model = "K20F";
        connect();
        // isReplace lets a second connect go through while already linked, and the new model reply
        // shows the switch.
        call("{operation:'OP_CONNECT', bleMac:'" + MAC2 + "', isReplace:true}");
        await(() -> answered("Model", "K20F"));
        assertEquals(MAC2, CTPL.getInstance().getConnectedBLEMac());
    }

    @Test
    public void combinePrintsTheQueuedImageOnceConnected() throws Exception {
        call("{operation:'OP_CONNECT', bleMac:'" + MAC + "', isCombine:true, printCount:1, imgPath:'"
                + image("combined.png", 64, 48) + "'}");
        await(() -> printer.labels.size() == 1);

        // Replacing the printer queues the image too; a missing one prints nothing.
        answers.clear();
        call("{operation:'OP_CONNECT', bleMac:'" + MAC + "', isReplace:true, isCombine:true, printCount:1, imgPath:'/no/such.png'}");
        await(() -> answered("isConnect", true));
        call("{operation:'OP_CONNECT', bleMac:'" + MAC + "', isReplace:true, isCombine:true, printCount:1, imgPath:'"
                + image("replaced.png", 64, 48) + "'}");
        // Two labels in total means the missing-file call added none and the replaced image
        // printed once.
        await(() -> printer.labels.size() == 2);
    }

    @Test
    public void disconnectClosesTheLink() {
        connect();
        call("{operation:'OP_DISCONNECT'}");
        assertTrue(answered("isConnect", false));
        await(() -> !CTPL.getInstance().isConnected());
    }

    @Test
    public void aDeadPageGetsConnectAnswersButNoData() {
        connect();
        // After OP_PAGE_DIE, a status report and an ACL disconnect broadcast still yield a connect
        // answer carrying reason 4, but no data answer with PaperReady false.
        call("{operation:'OP_PAGE_DIE'}");
        printer.reportStatus(0x04);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        sdk.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        await(() -> answered("reason", 4));
        assertFalse(answered("PaperReady", "false"));
    }

    @Test
    public void printsCopiesAndSlicesTallImages() throws Exception {
        // Refusals come in the order of the checks: not connected, then a zero count, then a
        // missing file, each answered during the call.
        call("{operation:'OP_PRINT', printCount:1, imgPath:'" + image("early.png", 64, 48) + "'}");
        assertTrue(answered("msg", "printer not connected"));
        connect();
        call("{operation:'OP_PRINT', printCount:0, imgPath:'" + image("zero.png", 64, 48) + "'}");
        assertTrue(answered("msg", "print count invalidate"));
        call("{operation:'OP_PRINT', printCount:1, imgPath:'/no/such.png'}");
        assertTrue(answered("msg", "print file not found"));

        // printCount 2 shows in the log as PRINT 1,2, the copy count in the second field.
        call("{operation:'OP_PRINT', printCount:2, imgPath:'" + image("label.png", 96, 64) + "'}");
        await(() -> printer.labels.size() == 1);
        assertTrue(printer.log.contains("PRINT 1,2"));
        BufferedImage label = ImageIO.read(printer.labels.get(0));
        assertEquals(0x000000, label.getRGB(30, 30) & 0xFFFFFF);
        assertEquals(0xFFFFFF, label.getRGB(70, 30) & 0xFFFFFF);

        // A 2500-row image goes out as slices of at most 1200 rows: 1200, 1200 and 100, so labels
        // 1 to 3 follow the earlier one, four in all.
        call("{operation:'OP_PRINT', printCount:1, imgPath:'" + image("tall.png", 64, 2500) + "'}");
        await(() -> printer.labels.size() == 4);
        assertEquals(1200, ImageIO.read(printer.labels.get(1)).getHeight());
        assertEquals(100, ImageIO.read(printer.labels.get(3)).getHeight());
    }

    @Test
    public void printsEachImageOnce() throws Exception {
        connect();
        // The missing path in the middle is skipped without stopping the batch, leaving two PRINT
        // 1,1 lines for two images.
        call("{operation:'OP_PRINT_IMAGES', imgPaths:['" + image("a.png", 64, 48) + "','/no/such.png','" + image("b.png", 64, 48) + "']}");
        await(() -> printed() == 2);
        assertEquals(2, printer.log.stream().filter("PRINT 1,1"::equals).count());
    }

    @Test
    public void settingSetsThePrintMode() {
        connect();
        call("{operation:'OP_SETTING', printMode:'Continuous'}");
        await(() -> printer.printMode == 2);
        assertEquals(0, printer.autoShutdown);
        // The log must hold the first frame before the second, so the order of the two sent frames
        // is part of what this setting checks.
        assertTrue(printer.log.indexOf("FRAME 05 06") < printer.log.indexOf("FRAME 05 12 00"));
        call("{operation:'OP_SETTING', printMode:'Recepit'}");
        await(() -> printer.printMode == 1);
        call("{operation:'OP_SETTING', printMode:'divide'}");
        await(() -> printer.printMode == 0);
        call("{operation:'OP_SETTING', printMode:'Wide'}");
        assertTrue(answered("msg", "not allow print mode"));
    }

    @Test
    public void queriesAnswerFromThePrinter() {
        // The printer's values are set before connecting so query replies can be checked against
        // them; mode 3 reads back as Label-BlackMark.
        printer.battery = 42;
        printer.printMode = 3;
        connect();
        call("{operation:'OP_QUERY', isConnect:'1'}");
        assertTrue(answered("isConnect", true));
        call("{operation:'OP_QUERY', printMode:'1'}");
        await(() -> answered("PrintMode", "Label-BlackMark"));
        call("{operation:'OP_QUERY', battery:'1'}");
        await(() -> answered("Battery", "42"));
        // Clearing first makes the Model check depend on a reply that arrives after this query.
        answers.clear();
        call("{operation:'OP_QUERY', hardwareModel:'1'}");
        await(() -> answered("Model", "CT320B"));
    }

    @Test
    public void upgradesTheFirmware() throws Exception {
        File firmware = folder.newFile("firmware.bin");
        // Byte i holds i times 7, varied values so a slice written in the wrong place changes the
        // array compared at the end.
        byte[] bytes = new byte[300];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        Files.write(firmware.toPath(), bytes);
        call("{operation:'OP_UPGRADE', upgradePath:'" + firmware.getPath() + "'}");
        assertTrue(answered("msg", "printer is not connect"));
        connect();
        call("{operation:'OP_UPGRADE', upgradePath:'/no/such.bin'}");
        assertTrue(answered("msg", "file invalidate"));

        call("{operation:'OP_UPGRADE', upgradePath:'" + firmware.getPath() + "'}");
        // The answers report start, progress and finish; 0.33 is among the progress values
        // expected for these 300 bytes.
        await(() -> answered("OTA", "true"));
        assertTrue(answered("OTABegin", "true"));
        assertTrue(answered("OTAProgress", "0.33"));
        assertArrayEquals(bytes, printer.firmware.toByteArray());
    }

    @Test
    public void escImageSendsTheRasterHeaderAndBits() throws Exception {
        connect();
        // A print command with 9 copies is issued before the ESC image; the later check shows it
        // does not show up as a PRINT 1,9 line.
        CTPL.getInstance().print(9);
        call("{operation:'OP_ESC_IMAGE', imgPath:'" + image("esc.png", 90, 40) + "'}");
        // A 90-pixel width rounds up to 12 bytes a row at 8 pixels per byte, and 40 rows give 480
        // bytes of raster data.
        await(() -> printer.log.contains("ESC RASTER 12,40 (480 bytes)"));
        assertFalse(printer.log.contains("PRINT 1,9"));
        call("{operation:'OP_ESC_IMAGE', imgPath:'/no/such.png'}");
        assertTrue(answered("msg", "print file not found"));
    }

    @Test
    public void noOperationIsRefused() {
        // An empty options object has no operation and is answered with a refusal message.
        call("{}");
        assertTrue(answered("msg", "operation invalidate"));
        settle(50);
    }
}
