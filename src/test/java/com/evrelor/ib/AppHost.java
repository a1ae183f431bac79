/*
 * A harness that stands in for the Android system. It clears static state left by earlier tests,
 * binds one live AudioService and AudioCacheService to the application, and then drives everything
 * the app starts. Each step idles the main looper, drains Robolectric's started-service queue and
 * routes each intent to a bound service or to a fresh IntentService worker. It then runs and
 * destroys every worker. run repeats steps until one starts nothing; runUntil repeats them until a
 * condition holds. Tests read the starts through started and the local broadcasts through
 * broadcasts.
 */
package com.evrelor.ib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric as the app's host: the screens bind the real AudioService and AudioCacheService, and
 * what the app starts runs as on a device: the two services' commands on the main thread, each
 * IntentService on its worker thread until its queue is done.
 */
final class AppHost {
    /** The three screens, as the parameters of the tests that take them. */
    static final List<Object[]> SCREENS = Arrays.asList(new Object[][] {{"Audio590352"}, {"Audio590354"}, {"Audio590358"}});
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The single instances that receive every start of these two services, so tests can inspect
     * their state directly.
     */
    final AudioService player;
    final AudioCacheService cache;
    /** Every intent the app started, in order. */
    private final List<Intent> starts = new ArrayList<>();
    /** The bind intents, which Robolectric records as started too. */
    private final List<Intent> binds = new ArrayList<>();
    /** The IntentServices at work; a test may place its own before it runs one. */
    final Map<Class<?>, Service> workers = new HashMap<>();
    /**
     * Set by open; tests drive the screen's later lifecycle through it.
     */
    ActivityController<? extends Activity> controller;

    AppHost() {
        // What earlier tests left in the statics of the sandbox they share: their receivers, the
        // cache maps registered by file name, the managers' current playlists.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio590352_PlaylistManager.setCurrentPlaylist(null);
        Audio590354_PlaylistManager.setCurrentPlaylist(null);
        Audio590358_PlaylistManager.setCurrentPlaylist(null);
        // Robolectric hands this service's binder only to a bindService call whose intent matches
        // this one.
        player = bind(AudioService.class, new Intent("com.evrelor.ib.audio.action.START", null, app, AudioService.class));
        cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    private <S extends Service> S bind(Class<S> type, Intent intent) {
        // create runs onCreate once; this same instance then serves the bind and every later start
        // command.
        S service = Robolectric.buildService(type).create().get();
        binds.add(intent);
        // Registers the binder returned by onBind, so a matching bindService call connects to this
        // live instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Opens the screen of that name through create, start and resume. */
    Activity open(String name) throws ClassNotFoundException {
        // The class is looked up in this package, so names must be simple class names like those
        // in SCREENS.
        controller = Robolectric.buildActivity(Class.forName("com.evrelor.ib." + name).asSubclass(Activity.class)).setup();
        return controller.get();
    }

    /** Runs what the app started until nothing is left. */
    void run() throws Exception {
        while (step()) ;
    }

    /** Runs what the app started until the condition holds, waiting for background tasks meanwhile. */
    void runUntil(Callable<Boolean> condition) throws Exception {
        // Each pass runs one step, or sleeps 10 ms when nothing was started so that background
        // threads can progress. The 1000-pass limit fails the test instead of letting it hang.
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 1000);
            if (!step()) Thread.sleep(10);
        }
    }

    /** The app's local broadcasts of these actions, as they arrive. */
    List<Intent> broadcasts(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Adding the category lets broadcasts that carry CATEGORY_DEFAULT match; intents without
        // it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered for the rest of the test, and the list grows as broadcasts
        // are delivered on the main looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The last intent started for that service, or null. */
    Intent started(Class<?> type) {
        Intent last = null;
        for (Intent intent : starts) {
            // Each match overwrites the last, so the latest matching start wins.
            if (intent.getComponent().getClassName().equals(type.getName())) last = intent;
        }
        return last;
    }

    /** Holds a worker's queue until every intent of the step has reached it, as a busy worker would. */
    private static Service pause(Service worker) {
        // mServiceLooper is the IntentService's worker looper. While it is paused, each
        // onStartCommand only queues its message until step idles the looper.
        shadowOf((Looper) ReflectionHelpers.getField(worker, "mServiceLooper")).pause();
        return worker;
    }

    /** Hands each started intent to its service, then lets the workers finish; false if none was started. */
    private boolean step() throws Exception {
        // Idling first lets main-thread work queued since the last step, such as the screen's own
        // start calls, run before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric also records binds as started services, so they are skipped here and
            // never delivered as commands.
            if (binds.stream().anyMatch(intent::filterEquals)) continue;
            starts.add(intent);
            any = true;
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // The two bound services take their starts on the main thread. Any other type is
            // treated as an IntentService, created and paused at its first start in this step.
            Service service = type == AudioService.class ? player : type == AudioCacheService.class ? cache
                    : workers.computeIfAbsent(type, t -> pause(Robolectric.buildService(type).create().get()));
            // startId is the running count of starts, so each command gets a distinct, rising id.
            service.onStartCommand(intent, 0, starts.size());
        }
        // An IntentService stops once its queue is done.
        for (Service worker : workers.values()) {
            // Idling the worker's looper runs its queued intents in order; onDestroy then ends it,
            // so the next step builds a fresh worker.
            shadowOf((Looper) ReflectionHelpers.getField(worker, "mServiceLooper")).idle();
            worker.onDestroy();
        }
        // Clearing also drops workers a test placed, so a placed worker serves one step only.
        workers.clear();
        // A final idle delivers what the workers posted back to the main thread, such as their
        // local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        return any;
    }
}
