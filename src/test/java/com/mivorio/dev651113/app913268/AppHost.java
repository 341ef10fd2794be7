/*
 * Drives the app's components under Robolectric the way the system would. The constructor clears
 * the statics, sets a MediaPlayer duration and an AsyncTask executor, and registers binders for
 * the bound services. Tests then call service to get the single instance of a service class, and
 * call settle or await to run everything queued. settle moves the work along round by round: it
 * starts the services from the queue that Robolectric records, idles every looper and waits for
 * AsyncTask threads.
 */
package com.mivorio.dev651113.app913268;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the Android system for the app under Robolectric: creates the services that
 * the app starts and binds, hands them their start intents, and runs the main thread, the
 * services' worker threads and the AsyncTasks until nothing is left to do. The MediaPlayer is the
 * host's: every data source gets the duration given here.
 */
final class AppHost {
    /**
     * Three minutes; tests move the main clock forward by this much to reach the end of a track.
     */
    static final int TRACK_MILLIS = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, shared by binds, starts and the tests themselves.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    /**
     * Counts AsyncTasks handed to taskThreads that have not yet finished.
     */
    private final AtomicInteger runningTasks = new AtomicInteger();
    private final ExecutorService taskThreads = Executors.newCachedThreadPool();
    /**
     * Grows by one per start, so the first onStartCommand gets 1.
     */
    private int startId;

    AppHost() {
        // A new process: the statics that the app's classes keep would otherwise carry the
        // services, receivers and cache maps of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // The second argument is the preparation delay, so a prepare completes without waiting on
        // the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The count rises before the task is queued, so settle cannot read zero between the
            // hand-off and the task starting.
            runningTasks.incrementAndGet();
            taskThreads.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        // The bound services exist before anything binds them; the cache service first, since the
        // player binds it when it is created.
        bindable(AudioCacheService.class, (String) null);
        // AudioService is bound with no action and with each of these two, and each form of intent
        // needs its own registration.
        bindable(AudioService.class, (String) null, AudioService.ACTION_START, AudioService.ACTION_PLAY);
    }

    /**
     * Robolectric hands a bound service's binder to the intents registered for it: the forms of
     * intent the app binds each service with.
     */
    private void bindable(Class<? extends Service> type, String... actions) {
        bound.add(type);
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        // The first call builds and creates the service; later calls return that same instance.
        return (S) services.computeIfAbsent(type, key -> Robolectric.buildService(type).create().get());
    }

    /**
     * Runs until a whole round finds no started service, no main-thread task, no worker-thread
     * message and no AsyncTask.
     */
    void settle() {
        // Twenty seconds of real time; a round that still finds work past this point fails the
        // test.
        long deadline = System.currentTimeMillis() + 20000;
        boolean busy = true;
        while (busy) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not settle");
            }

            // Read first: a task that ends during the round has posted its result by then, and
            // the loopers below run it.
            busy = runningTasks.get() > 0;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                busy = true;
                start(intent);
            }

            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = shadowOf(looper);
                // Checked before idle, which runs every due message and would leave the looper
                // looking idle.
                if (!shadow.isIdle()) {
                    busy = true;
                }

                shadow.idle();
            }

            // Waits only while threads are still busy, 10 ms at a time; any round that found work
            // is followed by another.
            if (runningTasks.get() > 0) {
                sleep();
            }
        }
    }

    /**
     * Settles again and again until the condition holds, for work that waits on another thread.
     */
    void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        settle();
        // await keeps its own 20-second limit on top of the limit inside each settle.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }

            sleep();
            settle();
        }
    }

    /**
     * Robolectric also lists a bind from inside a service as a start; those carry no action, and
     * the bound services are never started without one.
     */
    private void start(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if ((intent.getAction() == null) && bound.contains(type)) {
                return;
            }

            // Flags 0 marks a plain start, not a redelivery or retry.
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            // An intent naming a class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
