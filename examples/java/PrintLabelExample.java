/*
 * An example of the printer SDK as an app calls it, through CTPL only: init with a callback,
 * connect, print one label, ask three queries, set the density, disconnect. The host's part and
 * the printer are the host runner's stand-ins (a LabelPrinter at a MAC) on Robolectric.
 * Run it with the port (BLE when not given, SPP or USB) and the image to print:
 *   mvn -q test -Dtest=PrintLabelExample -Dport=SPP -Dimage=examples/label.png
 */
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.pelrotor.ctprinter.ctpl.CTPL;
import com.pelrotor.ctprinter.ctpl.Device;
import com.pelrotor.ctprinter.ctpl.RespCallback;
import com.pelrotor.ctprinter.ctpl.param.BarCode;
import com.pelrotor.ctprinter.ctpl.param.QREncodeMode;
import com.pelrotor.ctprinter.ctpl.param.QRLevel;
import com.pelrotor.ctprinter.ctpl.param.Rotate;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.HostRunner;
import stubs.printer.LabelPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrintLabelExample {
    private static final String MAC = "00:11:22:AA:BB:CC";
    private final Map<String, String> replies = new ConcurrentHashMap<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostRunner.startHost(app);
        // valueOf is case-sensitive and throws IllegalArgumentException for any name that is not a
        // CTPL.Port constant, so "spp" fails where "SPP" works.
        CTPL.Port port = CTPL.Port.valueOf(System.getProperty("port", "BLE"));
        LabelPrinter printer = new LabelPrinter(app, MAC, new File("target/example"));
        Device device = new Device();
        device.setPort(port);
        // USB is addressed by the vendor and product ids the printer stub reports. Both Bluetooth
        // ports use the MAC instead, and only BLE also needs the service UUID.
        if (port == CTPL.Port.USB) {
            printer.attachUsb(false);
            device.setUsbDeviceVendorId(printer.vendorId);
            device.setUsbDeviceProductId(printer.productId);
        } else {
            if (port == CTPL.Port.SPP) {
                printer.attachSpp(false);
            } else {
                printer.attachBle();
                device.setBleServiceUUID(LabelPrinter.SERVICE.toString());
            }
            device.setBluetoothMacAddr(MAC);
        }

        CTPL ctpl = CTPL.getInstance();
        // Connection status and every data reply arrive through this callback, and the data
        // replies are copied into replies for waitFor to check.
        ctpl.init(app, new RespCallback() {
            @Override
            public void onConnectRespsonse(int type, int status) {
                System.out.println("status: " + status);
            }

            @Override
            public void onDataResponse(HashMap<String, String> rsp) {
                System.out.println("data: " + rsp);
                // putAll overwrites any earlier value under the same key, so replies keeps the
                // latest answer per key.
                replies.putAll(rsp);
            }

            @Override
            public boolean autoSPPBond() {
                return true;
            }
        });
        ctpl.connect(device);
        // waitFor returns quietly after 10 s even if no connection was made, so the printing steps
        // below still run.
        waitFor(ctpl::isConnected);

        Bitmap image = BitmapFactory.decodeFile(System.getProperty("image", "examples/label.png"));
        // The chain describes one 40 by 30 mm label. The bitmap's rectangle is sized from the
        // image, so its right edge is 200 plus the image width. decodeFile returns null for a
        // missing or unreadable file, and getWidth then throws NullPointerException.
        ctpl.setSize(40, 30)
                .drawText(new Point(10, 10), Rotate.Degree0, 1, 1, "CTPL example")
                .drawBarCode(new Point(10, 50), 40, BarCode.CODE128, Paint.Align.CENTER, Rotate.Degree0, 2, 4, "12345678")
                .drawQRCode(new Point(220, 10), QRLevel.M, 4, QREncodeMode.Auto, "https://example.test/label")
                .drawLine(new Point(0, 120), 310, 120)
                .drawRect(new Rect(4, 4, 316, 236), false, 2)
                .drawRect(new Rect(10, 130, 60, 150), true, 0)
                .drawBitmap(new Rect(200, 130, 200 + image.getWidth(), 130 + image.getHeight()), image, false, null)
                .print(1)
                .execute();
        ctpl.queryBattery().queryHardwareModel().queryFirmwareInfo().setPrintDensity(10).execute();
        // Battery, Model and FirmwareVersion are the key names that Command.toFieldMap stores
        // decoded replies under.
        waitFor(() -> !printer.labels.isEmpty() && replies.containsKey("Battery")
                && replies.containsKey("Model") && replies.containsKey("FirmwareVersion"));

        // toArray takes a copy, so printing does not walk the printer's own collections while they
        // may still change.
        for (String command : printer.log.toArray(new String[0])) {
            System.out.println("printer: " + command);
        }
        for (File label : printer.labels.toArray(new File[0])) {
            System.out.println("label: " + label.getPath());
        }
        ctpl.disconnect();
        // The idle time lets the main thread handle the disconnect before the test returns.
        HostRunner.idle(1000);
    }

    /** Lets the app's main thread run until the condition holds, for 10 s at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit. The condition is tested before each round, so
        // one that already holds costs no waiting.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            HostRunner.idle(50);
        }
    }
}
