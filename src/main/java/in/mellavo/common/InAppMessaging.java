package in.mellavo.common;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;

import io.flutter.plugin.common.MethodCall;

/**
 * Dart's control of Firebase In-App Messaging (method "IAM"), dispatched on argument "a":
 * "triggerEvent" triggers the campaigns of argument "event", "suppress" turns the display of
 * messages off or on with the boolean argument "suppress". Returns whether the action was known.
 */
public class InAppMessaging {

    public static boolean handleDartCall(MethodCall call) {
        String action = call.argument("a");
        if (action == null) {
            return false;
        }
        switch (action) {
            case "triggerEvent":
                FirebaseInAppMessaging.getInstance().triggerEvent((String) call.argument("event"));
                return true;
            case "suppress":
                FirebaseInAppMessaging.getInstance().setMessagesSuppressed((Boolean) call.argument("suppress"));
                return true;
            default:
                return false;
        }
    }
}
