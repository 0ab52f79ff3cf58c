/*
 * Runs a fixed list of runnables one after another on the calling thread, in constructor order; an
 * exception from one stops the rest and propagates to the caller.
 */
package io.split.android.rum.task;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SerialOperations implements Runnable {
    private final List<Runnable> mRunnableList = new ArrayList<>();

    public SerialOperations(Runnable... runnables) {
        mRunnableList.addAll(Arrays.asList(runnables));
    }

    @VisibleForTesting
    public List<Runnable> getRunnableList() {
        return mRunnableList;
    }

    @Override
    public void run() {
        for (Runnable runnable : mRunnableList) {
            runnable.run();
        }
    }
}
