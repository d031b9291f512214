package in.mellavo.common;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;

import io.flutter.plugin.common.MethodCall;

/**
 * Dart's call into Firebase In-App Messaging (method "IAM"), dispatched on argument "a" as its
 * sibling handlers are: "triggerEvent" triggers the campaigns of argument "event". Returns whether
 * the action was known.
 */
public class InAppMessaging {

    public static boolean handleDartCall(MethodCall call) {
        if ("triggerEvent".equals(call.argument("a"))) {
            FirebaseInAppMessaging.getInstance().triggerEvent((String) call.argument("event"));
            return true;
        }
        return false;
    }
}
