/*
 * Robolectric keeps Android's rule of one binding per connection through this shadow of the
 * platform context. bindService records each connection in a shared set. For a connection already
 * recorded, it returns true without passing the call to the Robolectric shadow. unbindService
 * drops the connection before unbinding, and the resetter empties the set between tests.
 */
package cz.sytanor.android.asap;

import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/** Android's binding rule, which Robolectric leaves out: a connection already bound is not connected again. */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ServiceBinding extends ShadowContextImpl {
	/**
	 * Connections are compared by identity, not equals. The set is static, so it outlives a test
	 * unless reset runs.
	 */
	private static final Set<ServiceConnection> bound = Collections.newSetFromMap(new IdentityHashMap<ServiceConnection, Boolean>());

	@Implementation
	protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
		if (!bound.add(conn)) {
			return true;
		}
		return super.bindService(service, conn, flags);
	}

	@Implementation
	protected void unbindService(ServiceConnection conn) {
		bound.remove(conn);
		super.unbindService(conn);
	}

	@Resetter
	public static void reset() {
		bound.clear();
	}
}
