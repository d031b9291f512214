/*
 * Stand-in for the UID2 Android SDK's manager. It cannot reach a UID2 operator, so
 * generateIdentity builds the identity on the device: the advertising token is derived from the
 * subscription id and the hashed email it is given. Results arrive on the main looper.
 */
package com.uid2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.uid2.data.IdentityRequest;
import com.uid2.data.IdentityStatus;
import com.uid2.data.UID2Identity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Keeps the identity and its status only in this instance's fields: a new init replaces the
 * instance and drops both, and nothing is read back from storage, unlike the UID2 SDK, which
 * persists the identity. The public key is only checked for being non-empty, while the SDK
 * encrypts the generate request with it.
 */
public class UID2Manager {
    private static UID2Manager instance;
    private final String serverUrl;
    private UID2Identity currentIdentity;
    private IdentityStatus currentIdentityStatus = IdentityStatus.NO_IDENTITY;

    private UID2Manager(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public static void init(Context context, String serverUrl) {
        instance = new UID2Manager(serverUrl);
    }

    public static UID2Manager getInstance() {
        if (instance == null) throw new IllegalStateException("UID2Manager.init must be called first");
        return instance;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void setOnInitialized(Function0<Unit> onInitialized) {
        post(onInitialized::invoke);
    }

    public IdentityStatus getCurrentIdentityStatus() {
        return currentIdentityStatus;
    }

    public UID2Identity getCurrentIdentity() {
        return currentIdentity;
    }

    public String getAdvertisingToken() {
        boolean valid = currentIdentityStatus == IdentityStatus.ESTABLISHED || currentIdentityStatus == IdentityStatus.REFRESHED;
        return currentIdentity != null && valid ? currentIdentity.getAdvertisingToken() : null;
    }

    public void setIdentity(UID2Identity identity) {
        currentIdentityStatus = currentIdentity == null ? IdentityStatus.ESTABLISHED : IdentityStatus.REFRESHED;
        currentIdentity = identity;
    }

    public void generateIdentity(IdentityRequest identityRequest, String subscriptionId, String publicKey, Function1<GenerateIdentityResult, Unit> onResult) {
        post(() -> {
            String email = identityRequest instanceof IdentityRequest.Email ? ((IdentityRequest.Email) identityRequest).getData() : "";
            if (email.isEmpty() || subscriptionId.isEmpty() || publicKey.isEmpty() || serverUrl == null) {
                onResult.invoke(new GenerateIdentityResult.Error(new UID2Exception("invalid identity request")));
                return;
            }
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest((subscriptionId + ":" + email).getBytes(StandardCharsets.UTF_8));
                currentIdentity = new UID2Identity(Base64.getEncoder().encodeToString(digest));
                currentIdentityStatus = IdentityStatus.ESTABLISHED;
                onResult.invoke(GenerateIdentityResult.Success.INSTANCE);
            } catch (Exception e) {
                onResult.invoke(new GenerateIdentityResult.Error(new UID2Exception(e.toString())));
            }
        });
    }

    public abstract static class GenerateIdentityResult {
        public static final class Success extends GenerateIdentityResult {
            public static final Success INSTANCE = new Success();
        }

        public static final class Error extends GenerateIdentityResult {
            private final UID2Exception ex;

            public Error(UID2Exception ex) {
                this.ex = ex;
            }

            public UID2Exception getEx() {
                return ex;
            }
        }
    }
}
