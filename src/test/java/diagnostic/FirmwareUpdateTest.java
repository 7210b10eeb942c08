/*
 * Exercises the firmware page end to end. It covers downloads from a local HTTP server checked
 * against a SHA-256 file, and the listing, selecting and deleting of files. It also covers the
 * version and charge checks before sending, and the segment transfer itself. Firmware notices
 * pushed to the messaging service and FirmwareManager's version rules are tested too. Helpers
 * build test firmware, measure frames and push intents, and send() runs one selection and start
 * click until a final status.
 */
package diagnostic;

import static diagnostic.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import mps.mps_bike.AppHost;
import mps.mps_bike.BatteryPack;
import mps.mps_bike.R;
import mps.mps_bike.common.BikeProtocol;
import mps.mps_bike.common.BikeUtils;
import mps.mps_bike.db.FirmwareManager;
import mps.mps_bike.main.MPSFirebaseInstanceIDService;
import mps.mps_bike.main.MPSFirebaseMessagingService;
import mps.mps_bike.main.MainActivity;

/** The firmware page (Settings' firmware entry): download, list, select, send to the pack stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static byte[] firmware(int size) {
        byte[] b = new byte[size];
        // Adding i / 256 makes each 256-byte segment differ from the others. Byte 1 is 7; byte 257
        // is (1799 + 1) & 0xff = 8.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7 + i / 256);
        return b;
    }

    private static String status(View page) {
        return AppHost.text(page, R.id.status);
    }

    /** Clicks the listed file of that name. */
    private static void select(View page, String name) {
        ListView list = page.findViewById(R.id.firmware_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Every matching entry is clicked, with its position as the id.
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) list.performItemClick(null, i, i);
        }
    }

    /** A measure frame from the pack at 80 % with firmware 01.0001.A1. */
    private static Bundle measure() {
        byte[] frame = new byte[124];
        // 800 at offset 58 is what stands for the 80 %. The version text fills the 10 bytes from
        // offset 106.
        BatteryPack.le(frame).putShort(58, (short) 800);
        System.arraycopy("01.0001.A1".getBytes(), 0, frame, 106, 10);
        Bundle b = new Bundle();
        b.putByteArray("measuredata", frame);
        return b;
    }

    private static String send(View page, String name) {
        select(page, name);
        page.findViewById(R.id.start_send_firmware).performClick();
        // Statuses still in progress end with "...", so the wait lasts until a final one such as
        // "done" or "transfer fail".
        assertTrue(AppHost.until(() -> !status(page).endsWith("...")));
        return status(page);
    }

    @Test
    public void downloadListSelectAndDelete() throws Exception {
        // 868 bytes are three full 256-byte segments plus one of 100, which the page reports as
        // "seg: 4".
        byte[] good = firmware(3 * 256 + 100);
        Map<String, byte[]> files = new HashMap<>();
        boolean[] cut = {false};
        files.put("/fw/01.0002.A1.bin", good);
        // Only 01.0002 gets the real SHA-256 hex of its bytes. 01.0003 gets a wrong digest, so its
        // download must be rejected.
        files.put("/fw/01.0002.A1.bin.sha", BikeUtils.toHexString(MessageDigest.getInstance("SHA-256").digest(good)).getBytes());
        files.put("/fw/01.0003.A1.bin", good);
        files.put("/fw/01.0003.A1.bin.sha", "00ff".getBytes());
        // Port 0 lets the system pick a free port, which is read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fw/", x -> {
            byte[] body = files.get(x.getRequestURI().getPath());
            // With cut set, a .bin request sends 300 bytes of the body and then throws, breaking
            // the connection mid-download.
            if (cut[0] && x.getRequestURI().getPath().endsWith(".bin")) {
                x.sendResponseHeaders(200, 0);
                x.getResponseBody().write(body, 0, 300);
                x.getResponseBody().flush();
                throw new RuntimeException("connection lost");
            }
            // Unknown paths get 404 with length -1, meaning no body.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fw/";
        try {
            BatteryPack pack = AppHost.pack(true);
            MainActivity a = settings();
            File bin = new File(a.getFilesDir(), "bin");
            // Registers storage figures for the bin directory that the page downloads into.
            ShadowStatFs.registerStats(bin, 100000, 100000, 100000);
            View p = page(a, R.id.changerom_static, "ChangeRomFragment");
            WebView web = p.findViewById(R.id.webview);
            assertEquals("https://downloads.example", shadowOf(web).getLastLoadedUrl());
            ListView list = p.findViewById(R.id.firmware_list);

            // Downloads are started by calling the web view's download listener directly with the
            // file URL and its length.
            shadowOf(web).getDownloadListener().onDownloadStart(url + "01.0002.A1.bin", "", "", "application/octet-stream", good.length);
            assertTrue(AppHost.until(() -> list.getCount() == 1));
            assertArrayEquals(good, Files.readAllBytes(new File(bin, "01.0002.A1.bin").toPath()));
            shadowOf(web).getDownloadListener().onDownloadStart(url + "01.0003.A1.bin", "", "", "application/octet-stream", good.length);
            // A re-enabled web view marks the end of the attempt, and the bad digest leaves no
            // file behind.
            assertTrue(AppHost.until(() -> web.isEnabled()));
            assertFalse(new File(bin, "01.0003.A1.bin").exists());
            shadowOf(web).getDownloadListener().onDownloadStart(url + "01.0002.A1.bin", "", "", "application/octet-stream", good.length);
            // Downloading a name that is already listed only sets the status "exist" and adds
            // nothing.
            assertEquals("exist", status(p));
            assertEquals(1, list.getCount());

            select(p, "01.0002.A1.bin");
            assertEquals("868 b seg: 4", AppHost.text(p, R.id.firmware_size) + " " + status(p));
            pack.linkTimeoutMs = 0;
            pack.goOutOfRange();
            // Once the BLE state falls to 2 or less after the link is lost, selecting a file
            // reports "no bt" instead of the sizes.
            assertTrue(AppHost.until(() -> a.getBleState() <= 2));
            select(p, "01.0002.A1.bin");
            assertEquals("no bt", status(p));

            // A long click asks for confirmation, and the positive button removes the file from
            // disk and from the list.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(0, list.getCount());
            assertFalse(new File(bin, "01.0002.A1.bin").exists());

            // the connection breaks during the download, then a retry
            cut[0] = true;
            shadowOf(web).getDownloadListener().onDownloadStart(url + "01.0002.A1.bin", "", "", "application/octet-stream", good.length);
            assertTrue(AppHost.until(() -> web.isEnabled()));
            // The partial 300-byte download leaves no file. The retry then stores the full,
            // verified bytes.
            assertFalse(new File(bin, "01.0002.A1.bin").exists());
            cut[0] = false;
            shadowOf(web).getDownloadListener().onDownloadStart(url + "01.0002.A1.bin", "", "", "application/octet-stream", good.length);
            assertTrue(AppHost.until(() -> list.getCount() == 1));
            assertArrayEquals(good, Files.readAllBytes(new File(bin, "01.0002.A1.bin").toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sendChecksVersionAndChargeThenTransfers() throws Exception {
        BatteryPack pack = AppHost.pack(true);
        File bin = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bin");
        assertTrue(bin.mkdir());
        // 10,340 bytes make 41 segments: 40 full ones and one of 100 bytes.
        byte[] good = firmware(40 * 256 + 100);
        // Compared with the pack's 01.0001.A1, these names have another letter, a one-digit major,
        // an older major, and an older minor with another suffix. The good 01.0002.A1 is among
        // them too.
        for (String name : new String[] {"01.0002.A1.bin", "01.0002.B1.bin", "1.0002.A1.bin", "00.0009.A1.bin", "01.0000.A2.bin"}) {
            Files.write(new File(bin, name).toPath(), good);
        }
        Files.write(new File(bin, "01.0003.A1.bin").toPath(), firmware(300 * 256));
        MainActivity a = settings();
        View p = page(a, R.id.changerom_static, "ChangeRomFragment");
        // the first measure frame after linking only records the version: no answer to the check
        select(p, "01.0002.A1.bin");
        p.findViewById(R.id.start_send_firmware).performClick();
        AppHost.run(500);
        // Eight seconds of idling bring the unanswered check to "ask fail".
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals("ask fail", status(p));
        assertEquals("ver. fail", send(p, "01.0002.B1.bin"));
        assertEquals("ver. fail", send(p, "1.0002.A1.bin"));
        assertEquals("ver. fail", send(p, "00.0009.A1.bin"));
        assertEquals("ver. fail", send(p, "01.0000.A2.bin"));
        pack.soc = 10;
        // A state of charge of 10 is refused with "soc low", while 80 lets the transfer run.
        assertEquals("soc low", send(p, "01.0002.A1.bin"));
        pack.soc = 80;
        assertEquals("done", send(p, "01.0002.A1.bin"));
        assertEquals(100, ((ProgressBar) p.findViewById(R.id.rom_progress)).getProgress());
        // The pack receives whole segments. So the last 100 bytes are followed by 156 bytes of
        // 0xff, up to 41 × 256 = 10,496.
        byte[] padded = Arrays.copyOf(good, 41 * 256);
        Arrays.fill(padded, good.length, padded.length, (byte) 0xff);
        assertArrayEquals(padded, pack.firmware());

        // a larger firmware (300 segments) passes the check but the pack is gone, then the smaller one again
        select(p, "01.0003.A1.bin");
        pack.goOutOfRange();
        p.findViewById(R.id.start_send_firmware).performClick();
        ((FirmwareUpdateFragment) a.getSupportFragmentManager().findFragmentByTag("ChangeRomFragment"))
                .deviceListener.onData(BikeProtocol.DataType.MEASURE_DATA, measure());
        assertTrue(AppHost.until(() -> !status(p).endsWith("...")));
        assertEquals("transfer fail", status(p));
        pack.comeBackInRange();
        assertEquals("done", send(p, "01.0002.A1.bin"));
        assertArrayEquals(padded, pack.firmware());

        // the pack stops answering during a transfer
        select(p, "01.0002.A1.bin");
        p.findViewById(R.id.start_send_firmware).performClick();
        ProgressBar progress = p.findViewById(R.id.rom_progress);
        // Resetting the bar and waiting for progress above 0 makes sure the pack leaves range
        // mid-transfer, not before it starts.
        progress.setProgress(0);
        assertTrue(AppHost.until(() -> progress.getProgress() > 0));
        pack.goOutOfRange();
        assertTrue(AppHost.until(() -> !status(p).endsWith("...")));
        assertEquals("transfer fail", status(p));
    }

    @Test
    public void anUnconfirmedLastSegmentIsNoSuccess() throws Exception {
        BatteryPack pack = AppHost.pack(true);
        pack.linkTimeoutMs = 600000;
        File bin = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bin");
        assertTrue(bin.mkdir());
        // 100 bytes fit in a single segment.
        Files.write(new File(bin, "01.0002.A1.bin").toPath(), firmware(100));
        MainActivity a = settings();
        View p = page(a, R.id.changerom_static, "ChangeRomFragment");
        FirmwareUpdateFragment f = (FirmwareUpdateFragment) a.getSupportFragmentManager().findFragmentByTag("ChangeRomFragment");
        select(p, "01.0002.A1.bin");
        pack.goOutOfRange(); // only the replies below reach the page
        p.findViewById(R.id.start_send_firmware).performClick();
        // This frame alone answers the version and charge check, after which the status reads
        // "transfer...".
        f.deviceListener.onData(BikeProtocol.DataType.MEASURE_DATA, measure());
        ShadowLooper.idleMainLooper();
        assertEquals("transfer...", status(p));
        // the start packet is answered with the segment count; its one segment is not
        Bundle reply = new Bundle();
        // 1 << 8 is 256: the count 1 sits in the second byte of the value.
        reply.putInt("romchange", 1 << 8);
        f.deviceListener.onData(BikeProtocol.DataType.ROM_CHANGE, reply);
        // No reply confirms that one segment, so the transfer must end as "transfer fail" rather
        // than succeed.
        assertTrue(AppHost.until(() -> !status(p).endsWith("...")));
        assertEquals("transfer fail", status(p));
    }

    private static void push(String... pairs) {
        // Every push comes from the battery topic, and the arguments are read as key, value pairs.
        Intent push = new Intent().putExtra("from", "/topics/battery");
        for (int i = 0; i < pairs.length; i += 2) push.putExtra(pairs[i], pairs[i + 1]);
        Robolectric.buildService(MPSFirebaseMessagingService.class, push).create().startCommand(0, 1);
    }

    @Test
    public void firmwareNoticeIsStoredAndComparedWithThePack() throws Exception {
        AppHost.pack(true);
        FirmwareManager fm = FirmwareManager.getInstance(RuntimeEnvironment.getApplication());
        push("type", "A", "version", "01.0002.A1", "link", "http://127.0.0.1/a2");
        assertNull(fm.findFirmware("A")); // the app is not subscribed before it starts
        MainActivity a = settings();
        push("type", "A", "version", "01.0002.A1", "link", "http://127.0.0.1/a2");
        // A second notice of type A replaces the first, so findFirmware returns the newer version
        // and its link.
        push("type", "A", "version", "01.0003.A1", "link", "http://127.0.0.1/a3");
        push("type", "B", "version", "01.0003.B1");
        assertEquals("01.0003.A1 http://127.0.0.1/a3", fm.findFirmware("A").getVersion() + " " + fm.findFirmware("A").getLink());
        // The B notice has no link and leaves nothing stored under B.
        assertNull(fm.findFirmware("B"));

        View d = page(a, R.id.diagnostic_static, "DiagnosticFragment");
        assertTrue(AppHost.until(() -> fm.getCurrentVersion() != null));
        // Once the diagnostics page has recorded the pack's version, the stored 01.0003.A1 counts
        // as newer.
        assertTrue(fm.isNewerAvailable());
        d.findViewById(R.id.back_ic).performClick();
        ShadowLooper.idleMainLooper();
        // The firmware entry in Settings is drawn red to flag the available update.
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.changerom_static)).getCurrentTextColor());
        View p = page(a, R.id.changerom_static, "ChangeRomFragment");
        // The firmware page opens on the stored notice's link instead of its default page.
        assertEquals("http://127.0.0.1/a3", shadowOf((WebView) p.findViewById(R.id.webview)).getLastLoadedUrl());

        Robolectric.buildService(MPSFirebaseInstanceIDService.class).create().startCommand(0, 1);
        // Starting the instance-ID service logs the current token under its tag.
        assertEquals("refreshed token: " + FirebaseInstanceId.getInstance().getToken(),
                ShadowLog.getLogsForTag("MPSFirebaseIIDService").get(0).msg);
    }

    @Test
    public void versionRules() {
        AppHost.freshProcess();
        FirmwareManager fm = FirmwareManager.getInstance(RuntimeEnvironment.getApplication());
        fm.insertFirmware("A", "01.0002.A1", "L");
        // Malformed versions and null are refused and record no current version.
        for (String bad : new String[] {"1.0001.A1", "01-0001.A1", "01.0001-A1", null}) assertFalse(fm.checkVersion(bad));
        assertNull(fm.getCurrentVersion());
        // A well-formed version older than the stored 01.0002.A1 passes, and the latest link is
        // then the stored L.
        assertTrue(fm.checkVersion("01.0001.A1"));
        assertEquals("L", fm.getLatestLink());
        // A version equal to the stored one returns false.
        assertFalse(fm.checkVersion("01.0002.A1"));
        assertTrue(fm.isNewerVersion("01.0010.A1"));
        // Not newer: a lower minor, another letter, a one-digit major and an extra suffix
        // character. Each string also serves as its own failure message.
        for (String no : new String[] {"01.0000.A1", "01.0003.B1", "1.0003.A1", "01.0003.A12"}) assertFalse(no, fm.isNewerVersion(no));
    }
}
