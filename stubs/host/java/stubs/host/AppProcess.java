/*
 * Stand-in for the host's process: on a device the app's main process is named after its package,
 * and Connector.init reads that name from /proc/<pid>/cmdline. Here a helper process started under
 * the package name stands for it, and Robolectric's pid points at it.
 */
package stubs.host;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.shadows.ShadowProcess;

public final class AppProcess {
    private static Process helper;

    private AppProcess() {
    }

    public static synchronized void markMainProcess(Context context) {
        String name = context.getPackageName();
        try {
            if (helper == null || !helper.isAlive()) {
                helper = new ProcessBuilder("bash", "-c", "exec -a " + name + " cat").start();
                Runtime.getRuntime().addShutdownHook(new Thread(helper::destroy));
                Path cmdline = Paths.get("/proc/" + helper.pid() + "/cmdline");
                long deadline = System.currentTimeMillis() + 5000;
                while (!new String(Files.readAllBytes(cmdline), StandardCharsets.UTF_8).startsWith(name + "\0")
                        && System.currentTimeMillis() < deadline) {
                    Thread.sleep(10);
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        ShadowProcess.setPid((int) helper.pid());
    }
}
