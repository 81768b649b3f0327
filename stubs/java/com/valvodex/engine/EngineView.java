// Stand-in: the native puzzle engine's GL view and thread (see the class comment).
package com.valvodex.engine;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

/**
 * Stand-in for the native puzzle engine's GL surface view and GL thread. The view is a plain grey
 * area where the engine would draw the board; queueEvent runs a task on the view's "GLThread", a
 * looper thread started with the view and quit when the view leaves its window.
 * nativeLastCommand tells what the engine stand-in (stubs/native/puzzleengine.c) was last asked.
 */
public class EngineView extends View {
    private final HandlerThread glThread = new HandlerThread("GLThread");
    private final Handler glHandler;

    public EngineView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
    }

    public void queueEvent(Runnable runnable) {
        glHandler.post(runnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        glThread.quitSafely();
        super.onDetachedFromWindow();
    }

    public static native String nativeLastCommand();
}
