/*
 * Android implementation of Platform: initialize writes a debug log line tagged "Admon", the
 * platform name is "Android", and coroutine work is handed one IO dispatcher.
 */
package in.mellavo.admon;

import android.util.Log;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

import org.jetbrains.annotations.NotNull;

public final class AndroidPlatform implements Platform {
    

    /**
     * Created once per instance; getDispatcher and getCoroutineDispatcher both return this same
     * object.
     */
    @NotNull
    private final CoroutineDispatcher dispatcher = Dispatchers.getIO();

    @Override
    public void initialize() {
        Log.d("Admon", "Initialize Android");
    }

    @Override
    @NotNull
    public String getPlatformName() {
        return "Android";
    }

    @NotNull
    public final CoroutineDispatcher getDispatcher() {
        return this.dispatcher;
    }

    @Override
    @NotNull
    public CoroutineDispatcher getCoroutineDispatcher() {
        return this.dispatcher;
    }
}
