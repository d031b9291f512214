/*
 * Exercises Util's bridge to the game's JS and its device helpers. Covered are queuing and
 * escaping of JS callbacks, device values read from shadowed system services, gzip downloads
 * through the local test server, and the batching of image downloads. Each test launches the app
 * and records how many JS calls were evaluated. Dart.jsFrom(before) then returns only the calls
 * made after that point.
 */
package in.mellavo;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import in.mellavo.admon.AdmonMediationTest;
import in.mellavo.common.flutter.Dart;
import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void jsCallsAreDroppedBeforeInitAndEscapedAfter() throws Exception {
        StartApp.launch();
        // The flag is static, so it is reset to reach the pre-init state even if an earlier test
        // in the same process completed init.
        Util.initJSComplete = false;
        int before = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        // Before init, a normal callback is refused, while the early variant is accepted and comes
        // out first once initJSComplete runs, as the expected order shows.
        assertFalse(Util.sendJSCallBack("gameObj.f", "dropped"));
        assertTrue(Util.sendJSCallbackBeforeJSInit("gameObj.g", "early"));
        Util.initJSComplete();
        // The argument holds a quote, a backslash and a newline; the expected call shows them sent
        // as \", \\ and \n inside the quoted string.
        assertTrue(Util.sendJSCallBack("gameObj.f", "say \"hi\"\\\n"));
        // Filtering on "gameObj." drops other JS the app evaluates meanwhile.
        assertEquals(List.of("gameObj.g(\"early\")", "gameObj.f(\"say \\\"hi\\\"\\\\\\n\")"),
                Dart.jsFrom(before).stream().filter(js -> js.startsWith("gameObj.")).collect(Collectors.toList()));
    }

    @Test
    public void deviceInfoForJs() throws Exception {
        StartApp.launch();
        Application app = RuntimeEnvironment.getApplication();
        Util.initJSComplete();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("in");
        assertEquals("in", Util.getCountry());
        assertEquals(35, Util.getOsCode());
        assertEquals(app.getFilesDir().getAbsolutePath(), Util.getFilesDirPath());
        // Level 45 out of scale 50 must read as 90 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        assertEquals(90, Util.getBatteryPercentage());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2048 << 20 bytes is 2048 MiB, and the JS receives "2048", so the total is reported in
        // MiB.
        memory.totalMem = 2048L << 20;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        int before = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        Util.getTotalMem();
        assertTrue(Dart.jsFrom(before).contains("machineLearningDataObj.setTotalMem(\"2048\")"));
        // online state is read again only after 5 s
        assertTrue(Util.isOnline());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The network was just removed, but this call falls inside the 5 s window, so the earlier
        // true is returned.
        assertTrue(Util.isOnline());
    }

    @Test
    public void downloadSavesTheGunzippedFileListsItAndCallsJsBack() throws Exception {
        StartApp.launch();
        Util.initJSComplete();
        // The server holds only pack.json.gz, so downloadFile must fetch the URL with the ".gz"
        // suffix appended and gunzip the body into pack.json.
        try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(LocalServer.files.resolve("pack.json.gz")))) {
            gz.write("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        }
        int before = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        Util.downloadFile("pack.json", LocalServer.url() + "/pack.json", ".gz", "utilObj.fileReady", "pack");
        StartApp.settle(Duration.ofSeconds(1));
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pack.json");
        AdmonMediationTest.await(saved::exists);
        assertEquals("{\"a\":1}", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertTrue(Dart.jsFrom(before).contains("utilObj.fileReady(\"pack\")"));
        assertTrue(Util.fileExists("pack.json"));
        // Deleting removes both the file and its entry in wc_file_list.json, as the last assertion
        // checks.
        assertTrue(Util.deleteFile("pack.json"));
        assertFalse(Util.fileExists("pack.json") || saved.exists());
        assertFalse(new JSONObject(GameSpecific.loadFromLocalStorage("wc_file_list.json")).has("pack.json"));
    }

    @Test
    public void aTruncatedGzDownloadIsNotListedAsStored() throws Exception {
        StartApp.launch();
        Util.initJSComplete();
        Util.getFileList();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream gz = new GZIPOutputStream(bytes)) {
            // 2000 records make the compressed stream long enough that keeping half of it cuts
            // into the deflated data itself.
            for (int i = 0; i < 2000; i++) gz.write(("{\"n\":" + i + "}").getBytes(StandardCharsets.UTF_8));
        }
        Files.write(LocalServer.files.resolve("cut.json.gz"), Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2));
        int before = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        Util.downloadFile("cut.json", LocalServer.url() + "/cut.json", ".gz", "utilObj.fileReady", "cut");
        // The JS callback still fires for the broken download, so it serves as the signal that the
        // download has finished.
        AdmonMediationTest.await(() -> Dart.jsFrom(before).contains("utilObj.fileReady(\"cut\")"));
        assertFalse(Util.fileExists("cut.json"));
    }

    @Test
    public void downloadImagesTakes21AtOnceThenWaitsAfterABigBatch() throws Exception {
        StartApp.launch();
        // Zeroing the last download time keeps a wait from an earlier batch from blocking the
        // first call.
        Util.lastDownloadTime = 0;
        StringBuilder list = new StringBuilder();
        // Each entry is "url,name;", 23 entries in all.
        for (int i = 0; i < 23; i++) {
            list.append(LocalServer.url()).append("/img").append(i).append(".png,img").append(i).append(".png;");
        }
        GameSpecific.saveToLocalStorage("images", list.toString());
        int before = LocalServer.requests.size();
        Util.downloadImages("images");
        // The second call comes right after the first big batch, so the expected total of 21 means
        // it sends no image requests, and the last 2 of the 23 images are not fetched.
        Util.downloadImages("images");
        StartApp.settle(Duration.ofSeconds(2));
        AdmonMediationTest.await(() -> new ArrayList<>(LocalServer.requests).stream().skip(before).filter(r -> r.startsWith("GET /img")).count() >= 21);
        assertEquals(21, LocalServer.requests.subList(before, LocalServer.requests.size()).stream().filter(r -> r.startsWith("GET /img")).count());
    }
}
