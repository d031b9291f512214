package in.mellavo.admon;

import android.util.Log;

import kotlinx.coroutines.K_2;
import kotlinx.coroutines.d0_2;

import org.jetbrains.annotations.NotNull;

public final class AndroidPlatform implements Platform {
    

    /**
     * One instance per platform object; getDispatcher and getCoroutineDispatcher both return this
     * same field.
     */
    @NotNull
    private final K_2 dispatcher = d0_2.getIO();

    @Override
    public void initialize() {
        // Only logs under the tag Admon; nothing else is set up here.
        Log.d("Admon", "Initialize Android");
    }

    @Override
    @NotNull
    public String getPlatformName() {
        return "Android";
    }

    @NotNull
    public final K_2 getDispatcher() {
        return this.dispatcher;
    }

    @Override
    @NotNull
    public K_2 getCoroutineDispatcher() {
        return this.dispatcher;
    }
}
