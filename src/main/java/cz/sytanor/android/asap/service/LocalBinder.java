package cz.sytanor.android.asap.service;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands the bound service itself to the activities of this process. */
public class LocalBinder<S> extends Binder {
	private final WeakReference<S> service;

	public LocalBinder(S service) {
		this.service = new WeakReference<S>(service);
	}

	public S getService() {
		return service.get();
	}
}
