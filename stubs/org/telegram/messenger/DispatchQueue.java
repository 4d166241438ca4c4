/*
 * Stand-in for the host app's dispatch queue: a thread with its own Looper.
 */
package org.telegram.messenger;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class DispatchQueue extends Thread {

    private volatile Handler handler;
    private final CountDownLatch ready = new CountDownLatch(1);

    public DispatchQueue(String name) {
        setName(name);
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler(Looper.myLooper());
        ready.countDown();
        Looper.loop();
    }

    public Handler getHandlerAwait() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    public boolean postRunnable(Runnable runnable) {
        return getHandlerAwait().post(runnable);
    }
}
