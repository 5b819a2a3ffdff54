/*
 * Runs the SDK over classic Bluetooth SPP and over USB against the LabelPrinter, through the same
 * harness and CTPL singleton as the BLE tests. spp() and usb() build the Device that each connect
 * takes. setUp grants the classic Bluetooth permissions, so a test that wants a refusal must deny
 * one itself. Each link has its own success status, 257 for SPP and 258 for USB, and the tests
 * wait for it before sending work; replies then appear in sdk.merged().
 */
package com.pelrotor.ctprinter.ctpl;

import static com.pelrotor.ctprinter.ctpl.SdkHarness.MAC;
import static com.pelrotor.ctprinter.ctpl.SdkHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.printer.LabelPrinter;

/** The SDK's jobs over SPP and USB, through CTPL, against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CtplSppUsbTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SdkHarness sdk;
    private LabelPrinter printer;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness(folder.newFolder("labels"));
        printer = sdk.printer;
        org.robolectric.Shadows.shadowOf(sdk.app).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static Device spp() {
        Device device = new Device();
        device.setPort(CTPL.Port.SPP);
        device.setBluetoothMacAddr(MAC);
        return device;
    }

    private static Device usb(int vendorId, int productId) {
        Device device = new Device();
        device.setPort(CTPL.Port.USB);
        device.setUsbDeviceVendorId(vendorId);
        device.setUsbDeviceProductId(productId);
        return device;
    }

    @Test
    public void sppToABondedPrinterSendsAndPollsReplies() throws Exception {
        printer.attachSpp(true);
        CTPL ctpl = sdk.init();
        // Denying BLUETOOTH after init() makes the SPP connect fail with 516 and nothing else. The
        // pause ensures no later status follows before the whole list is compared.
        org.robolectric.Shadows.shadowOf(sdk.app).denyPermissions(Manifest.permission.BLUETOOTH);
        ctpl.connect(spp());
        SdkHarness.settle(200);
        assertEquals(List.of(516), sdk.statuses);
        org.robolectric.Shadows.shadowOf(sdk.app).grantPermissions(Manifest.permission.BLUETOOTH);

        ctpl.connect(spp());
        await(() -> sdk.statuses.contains(257));
        assertTrue(ctpl.isConnected());
        ctpl.queryBattery().setSize(30, 20).print(1).execute();
        // 80 is the printer's own battery value, not one set by the test.
        await(() -> "80".equals(sdk.merged().get("Battery")));
        await(() -> printer.log.contains("PRINT 1,1"));

        ctpl.disconnect();
        await(() -> sdk.statuses.contains(4));
        assertFalse(ctpl.isConnected());
    }

    @Test
    public void sppBondsWithTheDefaultPinsInOrder() throws Exception {
        sdk.autoBond = true;
        // The printer starts unbonded here, so the connect must pair before it links.
        printer.attachSpp(false);
        sdk.init().connect(spp());
        await(() -> sdk.statuses.contains(257));
        // The log holds exactly two pairing attempts, so 0000 was rejected and 1234 accepted, and
        // nothing else reached the printer.
        assertEquals(List.of("PAIRING 0000", "PAIRING 1234"), printer.log);
    }

    @Test
    public void sppReports518WhenThePinsRunOut() throws Exception {
        sdk.autoBond = true;
        // 8888 matches neither PIN tried, so bonding fails with 518 and no link is left.
        printer.pin = "8888";
        printer.attachSpp(false);
        sdk.init().connect(spp());
        await(() -> sdk.statuses.contains(518));
        assertFalse(CTPL.getInstance().isConnected());
    }

    @Test
    public void sppLinkLossReports4() throws Exception {
        printer.attachSpp(true);
        sdk.init().connect(spp());
        await(() -> sdk.statuses.contains(257));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // The ACL broadcast for the printer's MAC ends the SPP link just as it ends a BLE one.
        sdk.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        await(() -> sdk.statuses.contains(4));
        assertFalse(CTPL.getInstance().isConnected());
    }

    @Test
    public void usbWithPermissionWritesInTransfersAndPollsReplies() {
        printer.attachUsb(true);
        CTPL ctpl = sdk.init();
        // With both ids at -1 and one printer attached, the connect still reaches 258.
        ctpl.connect(usb(-1, -1));
        await(() -> sdk.statuses.contains(258));
        Bitmap tall = Bitmap.createBitmap(320, 1000, Bitmap.Config.ARGB_8888);
        ctpl.drawBitmap(new Rect(0, 0, 320, 1000), tall, false, 128).execute();
        // A 320-pixel row is 40 bytes, so the bits take 40*1000 = 40000 bytes. With the
        // 21-character header that makes 40021, sent as two 16384-byte transfers plus 7253.
        await(() -> printer.writes.size() == 3);
        // BITMAP 0,0,40,1000,1, and 40000 bytes of bits
        assertEquals(List.of(16384, 16384, 7253), printer.writes);
        assertEquals("BITMAP 0,0,40,1000,1 (40000 bytes)", printer.log.get(0));
        // A query after the bitmap shows that replies also come back over USB.
        ctpl.queryPrintMode().execute();
        await(() -> "Label-Gap".equals(sdk.merged().get("PrintMode")));
    }

    @Test
    public void usbAsksForPermissionAndTakesOnlyTheDeviceWithItsIds() throws Exception {
        LabelPrinter other = new LabelPrinter(sdk.app, "00:00:00:00:00:01", folder.newFolder("other"));
        // The second printer differs only in its product id, and it already has permission while
        // the target does not.
        other.productId = 0x1111;
        other.attachUsb(true);
        printer.attachUsb(false);
        CTPL ctpl = sdk.init();
        ctpl.connect(usb(0x9999, 0x9999));
        // No attached device has ids 0x9999, so connect fails with 520 at once and reports nothing
        // else.
        assertEquals(List.of(520), sdk.statuses);
        ctpl.connect(usb(printer.vendorId, printer.productId));
        // For the matching ids, permission is asked for and granted before the link comes up.
        await(() -> sdk.statuses.contains(258));
        ctpl.print(1).execute();
        await(() -> printer.log.contains("PRINT 1,1"));
        // The other printer's empty log shows the print went only to the device with the requested
        // ids.
        assertTrue(other.log.isEmpty());
    }

    @Test
    public void usbDenialAndDetachAreReported() {
        // The printer refuses the permission request, and that surfaces as 518.
        printer.usbPermissionAnswer = false;
        printer.attachUsb(false);
        CTPL ctpl = sdk.init();
        ctpl.connect(usb(-1, -1));
        await(() -> sdk.statuses.contains(518));

        printer.usbPermissionAnswer = true;
        ctpl.connect(usb(-1, -1));
        await(() -> sdk.statuses.contains(258));
        // Detaching the device ends the link, reported as 4.
        printer.detachUsb();
        await(() -> sdk.statuses.contains(4));
        assertFalse(ctpl.isConnected());
    }
}
