/*
 * Runs the SDK end to end over BLE. Each test builds an SdkHarness with a fresh temporary folder,
 * attaches the LabelPrinter over BLE, connects through the CTPL singleton, queues commands and
 * calls execute(). Results are read from two places. On the printer's side there are its log,
 * write sizes, rendered labels and settings fields; on the harness's side there are status codes
 * and the reply maps merged by sdk.merged(). Work finishes asynchronously, so each check first
 * waits with await(). settle() adds a fixed pause before asserting that something did not happen
 * or happened only once.
 */
package com.pelrotor.ctprinter.ctpl;

import static com.pelrotor.ctprinter.ctpl.SdkHarness.MAC;
import static com.pelrotor.ctprinter.ctpl.SdkHarness.await;
import static com.pelrotor.ctprinter.ctpl.SdkHarness.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.pelrotor.ctprinter.ctpl.param.BarCode;
import com.pelrotor.ctprinter.ctpl.param.Direction;
import com.pelrotor.ctprinter.ctpl.param.Mirror;
import com.pelrotor.ctprinter.ctpl.param.PaperType;
import com.pelrotor.ctprinter.ctpl.param.PrintMode;
import com.pelrotor.ctprinter.ctpl.param.QREncodeMode;
import com.pelrotor.ctprinter.ctpl.param.QRLevel;
import com.pelrotor.ctprinter.ctpl.param.Rotate;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.printer.LabelPrinter;

/** The SDK's jobs over BLE, through CTPL as an app calls it, against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CtplBleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SdkHarness sdk;
    private LabelPrinter printer;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own folder for rendered labels, so images from other tests are not
        // mixed in.
        sdk = new SdkHarness(folder.newFolder("labels"));
        printer = sdk.printer.attachBle();
    }

    /**
     * Copies the matching lines while holding the log's lock, so the printer can go on appending
     * during the scan. Callers get a snapshot they can compare freely.
     */
    private List<String> printerCommands(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (printer.log) {
            for (String line : printer.log) {
                if (line.startsWith(prefix)) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    @Test
    public void connectsByMacAndDisconnects() {
        sdk.connect();
        CTPL ctpl = CTPL.getInstance();
        assertTrue(ctpl.isConnected());
        assertEquals(MAC, ctpl.getConnectedBLEMac());

        // The GATT callback ends the link itself; the system's later broadcast adds no second 4.
        ctpl.disconnect();
        assertFalse(ctpl.isConnected());
        await(() -> sdk.statuses.contains(4));
        // The pause after the first 4 gives the later broadcast time to arrive, so a count of
        // exactly one is meaningful.
        settle(100);
        assertEquals(1, Collections.frequency(sdk.statuses, 4));
    }

    @Test
    public void batchesSentBackToBackArriveWholeAndInOrder() {
        sdk.connect();
        CTPL ctpl = CTPL.getInstance();
        List<String> expected = new ArrayList<>();
        // Forty separate execute() calls, each holding one print, queue forty batches back to
        // back; the printer logs print(i) as "PRINT 1,i".
        for (int i = 1; i <= 40; i++) {
            ctpl.print(i).execute();
            expected.add("PRINT 1," + i);
        }
        await(() -> printerCommands("PRINT").size() >= 40);
        // The wait needs only 40 lines. The pause then lets any extra or repeated write show up,
        // and the full list comparison checks both order and that nothing was doubled.
        settle(100);
        assertEquals(expected, printerCommands("PRINT"));
    }

    @Test
    public void refusesConnectsItCannotMake() throws Exception {
        // init() sets the SDK up without linking it, so each connect below meets its own refusal.
        CTPL ctpl = sdk.init();
        ctpl.connect(new Device());
        // A Device with no port set is refused before connect returns, so status 1 is already
        // first in the list without any wait.
        assertEquals(1, (int) sdk.statuses.get(0));

        // This MAC is not the printer's, and the attempt ends with 515 asynchronously.
        ctpl.connect(SdkHarness.ble("00:11:22:aa:bb:cc"));
        await(() -> sdk.statuses.contains(515));

        Device wifi = new Device();
        wifi.setPort(CTPL.Port.WIFI);
        ctpl.connect(wifi);
        // A WIFI device gets 512 at once.
        assertTrue(sdk.statuses.contains(512));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ctpl.connect(SdkHarness.ble(MAC));
        await(() -> sdk.statuses.contains(517));
        // The adapter, and below it the permission, are restored right after each check, so the
        // next step is not refused for the previous reason.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        shadowOf(sdk.app).denyPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        ctpl.connect(SdkHarness.ble(MAC));
        await(() -> sdk.statuses.contains(516));
        shadowOf(sdk.app).grantPermissions(SdkHarness.BLE_PERMISSIONS);

        ctpl.connect(SdkHarness.ble(MAC));
        // The second connect arrives while the first is still under way and is refused with 513 at
        // once; the first then completes with 256.
        ctpl.connect(SdkHarness.ble(MAC));
        assertTrue(sdk.statuses.contains(513));
        await(() -> sdk.statuses.contains(256));
        // Once linked, a further connect is refused with 514.
        ctpl.connect(SdkHarness.ble(MAC));
        assertTrue(sdk.statuses.contains(514));
    }

    @Test
    public void composesAndPrintsALabel() throws Exception {
        sdk.connect();
        // A white 64 x 200 image with a black block at x 8 to 23 and y 100 to 179, used for both
        // the plain and the split bitmap.
        Bitmap image = Bitmap.createBitmap(64, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int x = 8; x < 24; x++) {
            for (int y = 100; y < 180; y++) {
                image.setPixel(x, y, Color.BLACK);
            }
        }
        CTPL.getInstance().clean();
        CTPL.getInstance().setSize(40, 30)
                .drawText(new Point(10, 10), Rotate.Degree90, 1, 2, "Label")
                .drawBarCode(new Point(10, 60), 50, BarCode.CODE128, Paint.Align.CENTER, Rotate.Degree0, 2, 4, "12345")
                .drawQRCode(new Point(200, 10), QRLevel.M, 4, QREncodeMode.Auto, "https://example.test/q")
                .drawLine(new Point(0, 0), 100, 100)
                .drawRect(new Rect(5, 5, 50, 40), false, 2)
                .drawRect(new Rect(5, 5, 50, 40), true, 0)
                .setReverse(new Rect(0, 0, 20, 10))
                .drawBitmap(new Rect(0, 0, 64, 200), image, false, 128)
                .drawBitmapSplit(new Rect(0, 240, 64, 440), image, true, false, 128)
                .addBitmapOffline(2, 0, 1, "task", Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888))
                .print(2)
                .execute();
        await(() -> !printer.labels.isEmpty());

        // A 64-pixel row packs into 64/8 = 8 bytes, so 200 rows make 1600 bytes. The filled rect
        // becomes BAR 5,5,45,35, with width and height 50-5 and 40-5.
        assertEquals(List.of("CLS", "SIZE 40 mm,30 mm",
                "TEXT 10,10,\"TSS24.BF2\",90,1,2,0,\"Label\"",
                "BARCODE 10,60,\"128\",50,2,0,2,4,\"12345\"",
                "QRCODE 200,10,M,4,A,0,\"https://example.test/q\"",
                "DIAGONAL 0,0,100,100,1", "BOX 5,5,50,40,2", "BAR 5,5,45,35", "REVERSE 0,0,20,10",
                "BITMAP 0,0,8,200,1 (1600 bytes)"), printer.log.subList(0, 10));
        // The prefix also matches the plain bitmap at index 0, so entries 1 to 3 are the split
        // parts. The 200 rows placed at y 240 go out as 80, 80 and 40 rows at y 240, 320 and 400.
        List<String> bitmaps = printerCommands("BITMAP 0,");
        assertEquals(List.of("BITMAP 0,240,8,80,3", "BITMAP 0,320,8,80,3", "BITMAP 0,400,8,40,3"),
                List.of(bitmaps.get(1).split(" \\(")[0], bitmaps.get(2).split(" \\(")[0], bitmaps.get(3).split(" \\(")[0]));
        // The ten lines above plus the three split parts fill indices 0 to 12, which puts the
        // offline image at 13 and the print at 14. The 16 x 8 image packs into 2*8 = 16 bytes.
        assertEquals("OFFLINE 2,0,1,\"task\" (16 bytes)", printer.log.get(13));
        assertEquals("PRINT 1,2", printer.log.get(14));
        // No BLE write may exceed the MTU less the 3-byte ATT header, so every large command must
        // have been split.
        for (int size : printer.writes) {
            assertTrue(size <= printer.mtu - 3);
        }

        BufferedImage label = ImageIO.read(printer.labels.get(0));
        // (10,120) lies inside the black block and (40,120) to its right. The split image starts
        // at y 240, so (10,360) is image row 120, inside the block, and (10,260) is image row 20,
        // above it.
        assertEquals(0x000000, label.getRGB(10, 120) & 0xFFFFFF);
        assertEquals(0xFFFFFF, label.getRGB(40, 120) & 0xFFFFFF);
        assertEquals(0x000000, label.getRGB(10, 360) & 0xFFFFFF);
        assertEquals(0xFFFFFF, label.getRGB(10, 260) & 0xFFFFFF);
    }

    @Test
    public void answersEveryQueryFromThePrinterState() {
        // These values must come back through the replies; the other expected values are the
        // printer's own defaults.
        printer.model = "K30F";
        printer.battery = 64;
        printer.serialNumber = "SN-77";
        // Status 0x01 decodes below as an open cover.
        printer.status = 0x01;
        sdk.connect();
        CTPL ctpl = CTPL.getInstance();
        ctpl.clean();
        // Fifteen requests go out in one batch, with resetFirmware last.
        ctpl.queryAutoShutdown().queryBattery().queryBinaryInfo().queryCompressPrint().queryDensity()
                .queryFirmwareInfo().queryHardwareConfig().queryHardwareModel().queryHardwareVersion()
                .queryMemoryPrint().queryPaperType().queryPrintMode().queryPrintState().querySpeed()
                .resetFirmware();
        ctpl.execute();
        // Waiting only for ResetFirmware, the last request, relies on the earlier replies having
        // been merged by the time it arrives.
        await(() -> sdk.merged().containsKey("ResetFirmware"));
        HashMap<String, String> all = sdk.merged();
        assertEquals("10", all.get("AutoShutdownMinute"));
        assertEquals("64", all.get("Battery"));
        assertEquals("10", all.get("AutoShutdown"));
        assertEquals("true", all.get("SupportCompress"));
        assertEquals("8", all.get("Density"));
        assertEquals("SN-77", all.get("SerialNumber"));
        assertEquals("V1.0.0", all.get("FirmwareVersion"));
        assertEquals("K30F", all.get("Model"));
        assertEquals("203", all.get("Dpi"));
        assertEquals("H1.0", all.get("HardwareVersion"));
        assertEquals("Off", all.get("MemoryPrint"));
        assertEquals("Label", all.get("PaperType"));
        assertEquals("Label-Gap", all.get("PrintMode"));
        assertEquals("Open", all.get("DeviceCover"));
        assertEquals("4", all.get("Speed"));
        assertEquals("true", all.get("ResetFirmware"));
    }

    @Test
    public void settingsChangeThePrinterAndReadBack() throws Exception {
        sdk.connect();
        CTPL ctpl = CTPL.getInstance();
        ctpl.clean();
        ctpl.setAutoShutdown(90).setMemoryPrint(true).setPaperType(PaperType.BlackMark)
                .setPrintMode(PrintMode.Recepit_Continuous).setPrintDensity(12).setPrintSpeed(6)
                .setOrientation(Direction.Backward, Mirror.Mirrored).setVidAndPid(0x1A86, 0x7584)
                .setShift(2, 3).setFormFeed().selfTest().queryVidAndPid().queryDisplayInfo()
                .queryPaperType().queryPrintMode().queryMemoryPrint().queryAutoShutdown();
        ctpl.execute();
        await(() -> sdk.merged().containsKey("AutoShutdownMinute"));
        HashMap<String, String> all = sdk.merged();
        // A request of 90 minutes reads back as 60. The settings without a query here are checked
        // in the printer's own fields or its log.
        assertEquals("60", all.get("AutoShutdownMinute"));
        assertEquals("On", all.get("MemoryPrint"));
        assertEquals("BlackMark", all.get("PaperType"));
        assertEquals("Recepit-Continuous", all.get("PrintMode"));
        assertEquals(12, printer.density);
        assertEquals(6, printer.speed);
        // Direction.Backward and Mirror.Mirrored each land as 1 in the printer's fields.
        assertEquals(1, printer.direction);
        assertEquals(1, printer.mirror);
        assertEquals(0x1A86, printer.vendorId);
        assertEquals(0x7584, printer.productId);
        // "FRAME 05 24" is the category 5, command 0x24 frame that setVidAndPid builds.
        assertTrue(printer.log.containsAll(List.of("SHIFT 2,3", "FORMFEED", "SELFTEST", "FRAME 05 24", "FRAME 05 22")));

        // Back-pressure keeps the pacing count across batches; without it the count restarts.
        java.lang.reflect.Field field = Connector.class.getDeclaredField("gattCallback");
        // gattCallback is private to the Connector singleton, so reflection is used to read its
        // sentBytes pacing count.
        field.setAccessible(true);
        BleGattCallback gatt = (BleGattCallback) field.get(Connector.getInstance());
        int before = printer.writes.size();
        ctpl.setBackpressure(true);
        ctpl.setSize(40, 30).print(1).execute();
        await(() -> printer.log.contains("PRINT 1,1"));
        settle(100);
        // With back-pressure on, the count stays above zero even after the batch has printed and
        // things have settled.
        assertTrue(gatt.sentBytes > 0);
        ctpl.setBackpressure(false);
        ctpl.print(1).execute();
        // The later batch must add at least two writes beyond the count taken before, and the
        // pacing count must then have dropped to 0.
        await(() -> printer.writes.size() > before + 1 && gatt.sentBytes == 0);
    }

    @Test
    public void updatesTheFirmware() {
        sdk.connect();
        byte[] firmware = new byte[1000];
        // A fixed seed gives the same 1000 bytes on every run.
        new Random(7).nextBytes(firmware);
        CTPL.getInstance().requestOTA(firmware);
        await(() -> sdk.merged().containsKey("OTA"));
        assertEquals("true", sdk.merged().get("OTA"));
        // With 128-byte packets, 1000 bytes need ceil(1000/128) = 8 packets, the last being 1000 -
        // 7*128 = 104 bytes; hence progress runs from 0/8 to 7/8.
        assertEquals("128", sdk.merged().get("OTAPackage"));
        List<String> progress = new ArrayList<>();
        // Progress entries are collected under the data list's lock, in the order the maps were
        // added.
        synchronized (sdk.data) {
            sdk.data.forEach(map -> {
                if (map.containsKey("OTAProgress")) {
                    progress.add(map.get("OTAProgress"));
                }
            });
        }
        assertEquals(List.of("0/8", "1/8", "2/8", "3/8", "4/8", "5/8", "6/8", "7/8"), progress);
        // The image the printer reassembled must match the source byte for byte.
        assertArrayEquals(firmware, printer.firmware.toByteArray());
        assertTrue(printer.otaResult);
    }

    @Test
    public void holdsWritesWhileThePrinterPausesOrItsCoverIsOpen() {
        sdk.connect();
        CTPL ctpl = CTPL.getInstance();
        // With flow control off the write must be held, and the pause shows nothing got through.
        // Turning it back on must release the held print without another execute().
        printer.sendFlowControl(false);
        ctpl.clean();
        ctpl.print(1).execute();
        settle(300);
        assertFalse(printer.log.contains("PRINT 1,1"));
        printer.sendFlowControl(true);
        await(() -> printer.log.contains("PRINT 1,1"));

        // A status of 0x01, an open cover, holds the next batch the same way; 0x00 lets it go.
        printer.reportStatus(0x01);
        ctpl.print(2).execute();
        settle(300);
        assertFalse(printer.log.contains("PRINT 1,2"));
        assertEquals("Open", sdk.merged().get("DeviceCover"));
        printer.reportStatus(0x00);
        await(() -> printer.log.contains("PRINT 1,2"));
    }

    @Test
    public void reportsLinkLossAndConnectsAgain() {
        sdk.connect();
        // The adapter turning off ends the link and yields status 4 without any call to
        // disconnect().
        sdk.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        await(() -> sdk.statuses.contains(4));
        assertFalse(CTPL.getInstance().isConnected());

        // Clearing the statuses lets the next await see a new 4 rather than the one above.
        sdk.statuses.clear();
        sdk.connect();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // An ACL disconnect for the printer's own device also ends the link, and a third connect
        // afterwards must still succeed.
        sdk.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        await(() -> sdk.statuses.contains(4));
        assertFalse(CTPL.getInstance().isConnected());
        sdk.statuses.clear();
        sdk.connect();
        assertTrue(CTPL.getInstance().isConnected());
    }
}
