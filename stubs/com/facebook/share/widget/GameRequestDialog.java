/*
 * Stand-in for the Facebook SDK's GameRequestDialog. Showing starts the request screen for a result (request code
 * 64210), as the SDK does; the screen is not drawn here, its intent carries the recipients asked for ("to", ids
 * joined by commas). When the activity hands the result to the CallbackManager: RESULT_OK sends the request, under
 * a new request id, to the recipients in the result's "to" (the user may have changed them); anything else is a
 * cancel. No network.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameRequestDialog {
    public static final int REQUEST_CODE = 64210;
    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        ((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return;
            }
            String to = data == null ? null : data.getStringExtra("to");
            List<String> recipients = to == null || to.isEmpty() ? new ArrayList<>() : Arrays.asList(to.split(","));
            callback.onSuccess(new Result(String.valueOf(System.currentTimeMillis()), recipients));
        });
    }

    public void show(GameRequestContent content) {
        activity.startActivityForResult(new Intent("com.facebook.GAME_REQUEST").putExtra("to", content.getTo()), REQUEST_CODE);
    }

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
