/*
 * Runs posted tasks one at a time, in posting order, on a single background looper thread that
 * requestStart creates once and requestStop ends; all three methods lock the instance.
 */
package org.bradarex.apprtc.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

/**
 * Executor that runs its tasks in order on its own looper thread.
 */
public class LooperExecutor implements Executor {
  private HandlerThread thread;
  private Handler handler;

  public synchronized void requestStart() {
    if (thread != null) {
      return;
    }
    thread = new HandlerThread("LooperExecutor");
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  public synchronized void requestStop() {
    if (thread == null) {
      return;
    }
    thread.quitSafely();
    thread = null;
    handler = null;
  }

  @Override
  public synchronized void execute(Runnable command) {
    // Tasks given before requestStart or after requestStop are dropped without error.
    if (handler != null) {
      handler.post(command);
    }
  }
}
