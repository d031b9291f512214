package in.mellavo.admon;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.russhwolf.settings.Settings;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import in.mellavo.Util;
import in.mellavo.admon.features.DataBaseHelper;
import in.mellavo.admon.src.controller.GameSpecificAdmonCallback;
import in.mellavo.admon.src.controller.Mediation;

@RunWith(RobolectricTestRunner.class)
public class AdmonMediationTest {

    /**
     * Starts the app, tells it that the JS is up, and starts the mediation as the game's Dart config does
     * (Mediation.initMediation → AdsSdk.initialize); returns once the ad library's features run.
     */
    public static ActivityController<AppActivity> startAdmon() throws Exception {
        ActivityController<AppActivity> app = StartApp.launch();
        Util.initJSComplete();
        Mediation.initMediation();
        await(() -> AdmonMediation.Companion.getInstance().getFeatureController().getIsInitialized());
        return app;
    }

    /**
     * Runs the main looper and the app's threads (StartApp.drain) until the condition holds, without moving the
     * simulated clock; only a fault keeps it unmet for a minute.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long until = System.nanoTime() + Duration.ofMinutes(1).toNanos();
        while (!done.getAsBoolean()) {
            assertTrue("waited a minute", System.nanoTime() < until);
            StartApp.drain();
        }
    }

    /** The JS calls whose text holds the part, as evaluated so far. */
    public static List<String> jsCalls(String part) {
        return Cocos2dxJavascriptJavaBridge.getEvaluated().stream().filter(js -> js.contains(part)).collect(Collectors.toList());
    }

    private static GameSpecificAdmonCallback game;

    /**
     * Has the game answer the mediation as the map says, by method name or by "method:argument" (feature switches,
     * experiment variants, runtimes); everything else as the game does. Null puts the game's own answers back.
     */
    public static void useGame(Map<String, Object> answers) {
        if (game == null) game = Mediation.getInstance().gameSpecificAdmonCallback;
        GameSpecificAdmonCallback real = game;
        Mediation.getInstance().setGameSpecificCallbacks(answers == null ? real : (GameSpecificAdmonCallback) Proxy.newProxyInstance(
                GameSpecificAdmonCallback.class.getClassLoader(), new Class<?>[]{GameSpecificAdmonCallback.class}, (proxy, method, args) -> {
                    String key = method.getName() + (args != null && args.length == 1 ? ":" + args[0] : "");
                    if (answers.containsKey(key)) return answers.get(key);
                    if (answers.containsKey(method.getName())) return answers.get(method.getName());
                    return method.invoke(real, args);
                }));
    }

    @Test
    public void bootstrapOpensTheDatabaseStartsTheFeaturesAndSavesOnPause() throws Exception {
        ActivityController<AppActivity> app = startAdmon();
        AdmonMediation admon = AdmonMediation.Companion.getInstance();

        assertSame(Mediation.getInstance().getDecisionMaker(), admon.getDecisionMakerInterFace());
        assertTrue(DataBaseHelper.Companion.getInstance().isInitialized());
        assertTrue(admon.getFeatureController().getHistoricClient().isInitialized());

        Settings settings = DataBaseHelper.Companion.getInstance().getPrimitiveSettings();
        settings.remove("USER_DATA_STORE");
        settings.remove("ADMON_FEATURES_DATA_STORE");
        app.pause();
        await(() -> settings.hasKey("USER_DATA_STORE") && settings.hasKey("ADMON_FEATURES_DATA_STORE"));
        assertTrue(settings.getStringOrNull("ADMON_FEATURES_DATA_STORE").contains("itAdsPer"));
        app.resume();
    }
}
