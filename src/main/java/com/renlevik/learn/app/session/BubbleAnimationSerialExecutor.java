/*
 * Queues animation steps so they run strictly one after another on the given executor. Each queued
 * task first polls the helper's lists of ObjectAnimators, SpringAnimations and AnimatorSets every
 * 50 ms, dropping those that have stopped, until all three lists are empty. It then passes the
 * caller's runnable to ThreadUtils.runOnUiThread and blocks on the caller's latch, so the caller
 * must count that latch down or this task, and every task queued after it, waits. When a task
 * ends, scheduleNext hands the next queued task to the executor; active holds the task in progress
 * and becomes null once the queue drains.
 */
package com.renlevik.learn.app.session;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import androidx.dynamicanimation.animation.SpringAnimation;
import android.util.Log;

import com.renlevik.learn.metrics.ThreadUtils;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * Help class controlling bubble animations
 */
public class BubbleAnimationSerialExecutor {
    private static final String LOGGER_TAG = "BubbleAnmtnSrialExcutr";
    private final Executor executor;

    /**
     * Wrapped tasks waiting their turn, in submission order; reached only through the synchronized
     * methods.
     */
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    /**
     * Task currently handed to the executor, or null when none is running; execute checks it to
     * decide whether to start the chain.
     */
    private Runnable active;
    private BubbleAnimationHelper bubbleAnimationHelper;

    /*
    * constructor()
    *
    * Constructor
    */
    public BubbleAnimationSerialExecutor(final Executor executor, BubbleAnimationHelper bubbleAnimationHelper) {
        this.executor = executor;
        this.bubbleAnimationHelper = bubbleAnimationHelper;
    }

    /*
    * execute(final Runnable runnable, final CountDownLatch latch)
    *
    * Executes bubble animation
    */
    public synchronized void execute(final Runnable runnable, final CountDownLatch latch) {
        tasks.add(new Runnable() {
            @Override
            public void run() { //waits for the object animators, spring animations and animation
                try {           //sets that are currently running before executing the next animator
                    // Stopped animations are gathered here and removed after each scan, because
                    // removing from a list while a for-each loop walks it would throw
                    // ConcurrentModificationException.
                    Set<ObjectAnimator> oaToBeRemoved = new HashSet<>();
                    Set<SpringAnimation> saToBeRemoved = new HashSet<>();
                    Set<AnimatorSet> asToBeRemoved = new HashSet<>();
                    while(true) {
                        for (ObjectAnimator oa : bubbleAnimationHelper.getCurrentObjectAnimators()) {
                            if (!oa.isRunning()) {
                                oaToBeRemoved.add(oa);
                            }
                        }
                        for (SpringAnimation sa: bubbleAnimationHelper.getCurrentSpringAnimations()){
                            // Entries whose isRunning() is false count as finished.
                            if (!sa.isRunning()){
                                saToBeRemoved.add(sa);
                            }
                        }
                        for (AnimatorSet as: bubbleAnimationHelper.getCurrentAnimatorSets()){
                            if (!as.isRunning()){
                                asToBeRemoved.add(as);
                            }
                        }
                        for (ObjectAnimator oa : oaToBeRemoved) {
                            bubbleAnimationHelper.removeObjectAnimator(oa);
                        }
                        for (SpringAnimation sa: saToBeRemoved){
                            bubbleAnimationHelper.removeSpringAnimation(sa);
                        }
                        for (AnimatorSet as: asToBeRemoved){
                            bubbleAnimationHelper.removeAnimatorSet(as);
                        }
                        oaToBeRemoved.clear();
                        saToBeRemoved.clear();
                        asToBeRemoved.clear();
                        // If anything is still registered, sleep 50 ms and rescan; an interrupt is
                        // only logged, so the wait goes on.
                        if (bubbleAnimationHelper.getCurrentObjectAnimators().size() > 0
                                || bubbleAnimationHelper.getCurrentSpringAnimations().size() > 0
                                || bubbleAnimationHelper.getCurrentAnimatorSets().size() > 0){
                            try {
                                Thread.sleep(50L);
                            }
                            catch (InterruptedException e){
                                Log.e(LOGGER_TAG,e.toString());
                            }
                        }
                        else{
                            break;
                        }
                    }
                    // Reached only once all three lists are empty in the same pass.
                    ThreadUtils.runOnUiThread(runnable);
                    try {
                        // Holds this executor thread, and with it the whole queue, until the
                        // caller's latch reaches zero.
                        latch.await();
                    }
                    catch (InterruptedException e){
                        Log.e(LOGGER_TAG,e.toString());
                    }
                } finally {
                    // In finally so the next task is still started if the hand-off or waiting
                    // throws.
                    scheduleNext();
                }
            }


        });

        // If a task is already active, the new one just waits in the queue and is started from
        // that task's finally block.
        if (active == null) {
            scheduleNext();
        }
    }

    /*
    * scheduleNext()
    *
    * Schedules the next queued task
    */
    private synchronized void scheduleNext() {
        // Polling an empty queue sets active to null, so the next execute call restarts the chain.
        if ((active = tasks.poll()) != null) {
            executor.execute(active);
        }
    }
}
