/*
 * Checks the Wordle relay in both directions: config and wallet updates go to Dart as JSON
 * messages routed to WordleGame, and Dart calls to WordleGame come back to the game as wordleObj
 * JS calls.
 */
package in.mellavo;

import static in.mellavo.common.flutter.Dart.args;
import static org.junit.Assert.assertEquals;

import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import in.mellavo.common.flutter.Dart;

@RunWith(RobolectricTestRunner.class)
public class WordleMiniGameTest {

    @Test
    public void wordleRelaysBothWays() throws Exception {
        StartApp.launch();
        Util.initJSComplete();
        int from = StartApp.dartMessages().size();
        // The fields become minCoinBalanceForRetry 10, noOfRetryAvailable 3, coinForRetry 50 and
        // coinForRetryInW2e 25; the "_" field is not sent.
        WordleMiniGame.configData("10:3:50:_:25");
        WordleMiniGame.updateWalletBalance("120");
        assertEquals(List.of("{\"route\":\"WordleGame\",\"action\":\"config\",\"minCoinBalanceForRetry\":\"10\",\"noOfRetryAvailable\":\"3\",\"coinForRetry\":\"50\",\"coinForRetryInW2e\":\"25\"}",
                "{\"route\":\"WordleGame\",\"action\":\"update_data\",\"walletBalance\":\"120\"}"), Dart.messagesFrom(from));

        int js = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        // The arguments other than "a" are passed to deductCoins as escaped JSON; openStore, which
        // has none, gets "".
        assertEquals("success true", Dart.call("WordleGame", args("a", "update_wallet_bal", "updateCoinVal", 20)));
        Dart.call("WordleGame", args("a", "initComplete", "gameName", "WordleGame"));
        Dart.call("WordleGame", args("a", "openStore"));
        assertEquals(List.of("wordleObj.deductCoins(\"{\\\"updateCoinVal\\\":20}\")",
                "wordleObj.wordleGameInitComplete(\"WordleGame\")", "wordleObj.openStore(\"\")"), Dart.jsFrom(js));
    }
}
