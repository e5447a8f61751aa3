package com.evvimex.ojokolokolo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a local service to the screens that bind it; the reference may yield null. */
public class ServiceBinder<S> extends Binder {
  public final WeakReference<S> serviceRef;

  public ServiceBinder(S service) {
    serviceRef = new WeakReference<S>(service);
  }
}
