package com.valvodex.generic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

import kotlin.jvm.functions.Function3;

/**
 * Registers one launcher under a fixed key and directs every result to the callback of the
 * Launcher that started the activity, with its own request code.
 */
final class GenericActivityResultLauncher implements DefaultLifecycleObserver {
    // Reference to the activity result registry.
    private final ActivityResultRegistry registry;

    // Activity result launcher registered with the registry in
    // onCreate() of the observed lifecycle.
    private ActivityResultLauncher<Launcher> launcher;

    // Key used to register activity result launcher
    private final static String KEY = "com.valvodex.generic.GenericActivityResultLauncher";

    // Saved state key of the request code of the last launch
    private final static String REQUEST_CODE = "requestCode";

    // Object to hold result details and the callback function to
    // which the result will be passed. The result callback
    // function receives the following details
    // - request code
    // - result code
    // - intent data
    private static class LauncherResult {

        private final int requestCode, resultCode;
        private final Intent resultIntent;
        private final Function3<Integer, Integer, Intent, Boolean> resultFunc;

        private LauncherResult(int requestCode, int resultCode, Intent resultIntent,
                               Function3<Integer, Integer, Intent, Boolean> resultFunc) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.resultIntent = resultIntent;
            this.resultFunc = resultFunc;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        public Function3<Integer, Integer, Intent, Boolean> getResultFunc() {
            return resultFunc;
        }

        public Intent getResultIntent() {
            return resultIntent;
        }
    }

    // Contract implementation used with activity result launcher. It
    // keeps the launcher object that started the activity and wraps
    // the result of the activity together with the launcher's request
    // code and callback in a LauncherResult.
    private static class LauncherContract extends ActivityResultContract<Launcher, LauncherResult> {

        // Launcher object which has launched the activity and holds
        // the request code and the result callback function.
        private Launcher params;

        // Keep the launcher so parseResult() can attach its request
        // code and callback to the result.
        @Override
        public Intent createIntent(Context context, Launcher params) {
            // Only the latest launcher is kept, so with two launches pending at once the result is
            // paired with the later one's request code and callback.
            this.params = params;
            return params.getIntent();
        }

        // Result parsing function of the contract. It creates a
        // LauncherResult object including the current launcher
        // information, which is then consumed by the callback in
        // the main class. If no launcher has been recorded, the
        // result carries request code 0 and a callback that does
        // nothing.
        @Override
        public LauncherResult parseResult(int resultCode, Intent data) {
            if (params != null) {
                return new LauncherResult(params.getRequestCode(), resultCode, data, params.getResultFunc());
            } else {
                // Without a recorded launcher the result is still delivered but discarded, and its
                // request code is 0.
                return new LauncherResult(0, resultCode, data, (requestCode, resultCode1, resultIntent) -> false);
            }
        }
    }

    /**
     * Inner class so launch() can use the launcher registered by the enclosing object.
     */
    public class Launcher {

        // Original request code provided e.g. REQUEST_SOMETHING
        private final int requestCode;

        // Callback function called with the result once the launched
        // activity has finished.
        private final Function3<Integer, Integer, Intent, Boolean> resultFunc;

        protected Intent intent;

        private Launcher(int requestCode, Function3<Integer, Integer, Intent, Boolean> resultFunc) {
            this.requestCode = requestCode;
            this.resultFunc = resultFunc;
            this.intent = null;
        }

        public void launch(Intent intent) {
            launch(intent, null);
        }

        public void launch(Intent intent, ActivityOptionsCompat options) {
            this.intent = intent;
            // Launch through the registered launcher; the contract
            // keeps this object to build the result.
            launcher.launch(this, options);
        }

        public Intent getIntent() {
            return intent;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public Function3<Integer, Integer, Intent, Boolean> getResultFunc() {
            return resultFunc;
        }
    }

    // Observe the lifecycle so the launcher gets registered in onCreate().
    public GenericActivityResultLauncher(ActivityResultRegistry registry,
                                         Lifecycle lifecycle) {
        this.registry = registry;
        // Registration is postponed to the lifecycle's onCreate() because the registry needs a
        // lifecycle owner at register time.
        lifecycle.addObserver(this);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        final LauncherContract contract = new LauncherContract();
        // The request code of the last launch is kept in the saved state, so a result that reaches
        // the activity recreated meanwhile goes to its onLauncherResult() with that request code.
        final SavedStateRegistry savedState = ((SavedStateRegistryOwner) owner).getSavedStateRegistry();
        final Bundle restored = savedState.consumeRestoredStateForKey(KEY);
        if (restored != null && restored.containsKey(REQUEST_CODE)) {
            contract.params = new Launcher(restored.getInt(REQUEST_CODE), ((GenericActivity) owner)::onLauncherResult);
        }
        savedState.registerSavedStateProvider(KEY, () -> {
            final Bundle state = new Bundle();
            if (contract.params != null) state.putInt(REQUEST_CODE, contract.params.getRequestCode());
            return state;
        });
        // The fixed key means one registration per activity; the callback's boolean result is
        // ignored here.
        launcher = registry.register(
                KEY,
                owner,
                contract,
                result -> result.getResultFunc().invoke(result.getRequestCode(), result.getResultCode(), result.getResultIntent())
        );
    }

    // This function does the actual job of creating the launcher
    // which can be used to call an activity, intercept its result,
    // provide that result to the callback function provided with
    // the original request code.
    public Launcher newLauncher(int requestCode, Function3<Integer, Integer, Intent, Boolean> resultFunc) {
        // Creating a Launcher registers nothing; all launchers share the single registered
        // launcher.
        return new Launcher(requestCode, resultFunc);
    }
}
