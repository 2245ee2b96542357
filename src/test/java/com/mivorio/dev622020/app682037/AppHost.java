package com.mivorio.dev622020.app682037;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the Android host's part for the screen tests: binds the app's bound services, delivers the
 * intents the app starts services with (to the running instance, or to a new IntentService), and
 * runs the main looper until a condition holds.
 */
final class AppHost {
  final Application app = RuntimeEnvironment.getApplication();
  final AudioService audioService;
  final AudioCacheService cacheService;
  /** The actions of the intents delivered to services, in order. */
  final List<String> started = new ArrayList<>();
  private final Map<Class<?>, Service> running = new HashMap<>();

  AppHost() {
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    audioService = bind(AudioService.class, new Intent("com.mivorio.dev622020.app682037.audio.action.START", null, app, AudioService.class));
    cacheService = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
  }

  private <T extends Service> T bind(Class<T> type, Intent intent) {
    T service = Robolectric.buildService(type, intent).create().get();
    running.put(type, service);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    return service;
  }

  <T extends Activity> ActivityController<T> start(Class<T> screen) {
    ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
    settle();
    return controller;
  }

  /** Runs the looper and the started services until nothing more is asked of them. */
  void settle() {
    ShadowApplication shadow = shadowOf(app);
    boolean busy = true;
    while (busy) {
      ShadowLooper.idleMainLooper();
      Intent intent = shadow.getNextStartedService();
      busy = intent != null;
      if (busy) {
        deliver(intent);
      }
    }
  }

  /** Settles, then waits for background tasks until the condition holds (at most ten seconds). */
  void await(BooleanSupplier condition) {
    long end = SystemClock.uptimeMillis() + 10000;
    settle();
    while (!condition.getAsBoolean()) {
      if (SystemClock.uptimeMillis() > end) {
        throw new AssertionError("condition not reached");
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
      settle();
    }
  }

  @SuppressWarnings("unchecked")
  private void deliver(Intent intent) {
    started.add(intent.getAction());
    try {
      Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      Service service = running.get(type);
      if (service != null) {
        service.onStartCommand(intent, 0, started.size());
      } else if (IntentService.class.isAssignableFrom(type)) {
        Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
      } else {
        Service created = Robolectric.buildService(type, intent).create().get();
        running.put(type, created);
        created.onStartCommand(intent, 0, started.size());
      }
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }
}
