// Stand-in for the map that Play Services draws: answers the GoogleMap delegate calls the app makes, keeping its markers and camera moves.
package stubs.maps;

import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzat;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubGoogleMap {

    static {
        // What MapsInitializer gets from Play Services: camera updates and icons kept as plain values
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class,
                (p, method, args) -> ObjectWrapper.wrap(new Object[] {method.getName(), args})));
        BitmapDescriptorFactory.zza(proxy(zzi.class, (p, method, args) -> ObjectWrapper.wrap(args[0])));
    }

    /** Settings and listeners, by the name of the delegate method that set them. */
    public final Map<String, Object> settings = new HashMap<>();
    public final List<StubMarker> markers = new ArrayList<>();
    /** The camera position after each move or animation. */
    public final List<CameraPosition> cameraMoves = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    public final GoogleMap googleMap = new GoogleMap(proxy(IGoogleMapDelegate.class, this::onMapCall));
    private final IUiSettingsDelegate uiSettings = proxy(IUiSettingsDelegate.class, this::onMapCall);

    /**
     * Clicks a marker the way a user does: the click listener runs, and unless it took the click
     * (or removed the marker) the map shows the marker's info window and centres on it.
     */
    public boolean click(StubMarker marker) throws Exception {
        zzat listener = (zzat) settings.get("setOnMarkerClickListener");
        if ((listener != null && listener.zzb(marker.delegate)) || !markers.contains(marker)) {
            return true;
        }
        marker.showInfoWindow();
        moveCamera(new Object[] {"newLatLng", new Object[] {marker.position}});
        return false;
    }

    public StubMarker markerTitled(String title) {
        for (StubMarker marker : markers) {
            if (title.equals(marker.title)) {
                return marker;
            }
        }
        return null;
    }

    private Object onMapCall(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "addMarker":
                StubMarker marker = new StubMarker((MarkerOptions) args[0]);
                markers.add(marker);
                return marker.delegate;
            case "clear":
                markers.clear();
                return null;
            case "getUiSettings":
                return uiSettings;
            case "moveCamera":
            case "animateCameraWithDurationAndCallback":
                // An animation ends at once here
                moveCamera((Object[]) ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                // The animation's callback is never run, unlike the real map, which calls its
                // onFinish once the animation ends.
                return null;
            case "stopAnimation":
                return null;
        }
        if (!method.getName().startsWith("set")) {
            throw new UnsupportedOperationException("Not in this map stand-in: " + method.getName());
        }
        // Settings are only stored; just the click listener and the info window adapter are used.
        settings.put(method.getName(), args.length == 1 ? args[0] : args);
        return null;
    }

    // update: the CameraUpdateFactory method's name and arguments
    private void moveCamera(Object[] update) {
        Object[] args = (Object[]) update[1];
        // Bounds centre the camera at the current zoom, where the real map zooms to fit them;
        // bearing and tilt always reset to 0.
        LatLng target = args[0] instanceof LatLngBounds ? ((LatLngBounds) args[0]).getCenter() : (LatLng) args[0];
        float zoom = update[0].equals("newLatLngZoom") ? (Float) args[1] : cameraPosition.zoom;
        cameraPosition = new CameraPosition(target, zoom, 0, 0);
        cameraMoves.add(cameraPosition);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? p == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(p) : type.getSimpleName();
            }
            return handler.invoke(p, method, args == null ? new Object[0] : args);
        });
    }

    /** A marker on the map; its icon is what BitmapDescriptorFactory was given, e.g. a drawable id. */
    public class StubMarker {
        public String title;
        public LatLng position;
        public Object icon;
        public Object tag;
        public boolean infoWindowShown;
        /** What the map's InfoWindowAdapter gave for the shown info window. */
        public View infoWindow;
        final zzx delegate = proxy(zzx.class, this::onMarkerCall);

        StubMarker(MarkerOptions options) {
            title = options.getTitle();
            position = options.getPosition();
            icon = options.getIcon() == null ? null : ObjectWrapper.unwrap(options.getIcon().zza());
        }

        // The obfuscated names are those of com.google.android.gms.internal.maps.zzx, the
        // marker's delegate in play-services-maps 18.0.2, as Marker calls them.
        private Object onMarkerCall(Object proxy, Method method, Object[] args) throws Exception {
            switch (method.getName()) {
                case "zzh": // getTag
                    return ObjectWrapper.wrap(tag);
                case "zzx": // setTag
                    tag = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                    return null;
                case "zzs": // setIcon
                    icon = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                    return null;
                case "zzi": // getPosition
                    return position;
                case "zzl": // getTitle
                    return title;
                case "zzB": // showInfoWindow
                    showInfoWindow();
                    return null;
            }
            throw new UnsupportedOperationException("Not in this map stand-in: Marker " + method.getName());
        }

        /**
         * One info window shows at a time; the adapter's window, else its contents, fill it.
         */
        void showInfoWindow() throws Exception {
            for (StubMarker marker : markers) {
                marker.infoWindowShown = false;
            }
            infoWindowShown = true;
            com.google.android.gms.maps.internal.zzi adapter =
                    (com.google.android.gms.maps.internal.zzi) settings.get("setInfoWindowAdapter");
            infoWindow = null;
            // Without an adapter no view is made, where the real map shows its default window with
            // the title.
            if (adapter != null) {
                infoWindow = (View) ObjectWrapper.unwrap(adapter.zzc(delegate));
                if (infoWindow == null) {
                    infoWindow = (View) ObjectWrapper.unwrap(adapter.zzb(delegate));
                }
            }
        }
    }
}
