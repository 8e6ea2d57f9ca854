package cz.sytanor.asap.stub;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the map renderer of Google Play services, which this host does not have: a Robolectric shadow
 * of SupportMapFragment that hands the screen a GoogleMap when it asks for one, as the renderer does once the
 * map is loaded. The map and its camera and marker factories take every call and draw nothing.
 */
@Implements(SupportMapFragment.class)
public class MapRenderer {

	@Implementation
	protected void getMapAsync(final OnMapReadyCallback callback) {
		CameraUpdateFactory.zza(drawsNothing(ICameraUpdateFactoryDelegate.class));
		BitmapDescriptorFactory.zza(drawsNothing(zzi.class));
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(new GoogleMap(drawsNothing(IGoogleMapDelegate.class))));
	}

	/** A renderer's object: each call returns another such object, or the type's empty value. */
	@SuppressWarnings("unchecked")
	private static <T> T drawsNothing(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Class<?> result = method.getReturnType();
			if (result.isInterface()) {
				return drawsNothing(result);
			}
			return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
		});
	}
}
