package com.evvimex.ojokolokolo;

import android.app.Application;
import android.content.Context;

/** The app; it keeps its context for the helpers that are called without one. */
public class AudioApplication extends Application {
  private static Context context;

  @Override
  public void onCreate() {
    super.onCreate();
    context = getApplicationContext();
  }

  static Context getContext() {
    return context;
  }
}
