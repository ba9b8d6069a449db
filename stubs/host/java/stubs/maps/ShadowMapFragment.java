// Stand-in for Play Services' map fragment (its map is drawn only inside Play Services): a Robolectric shadow serving a StubGoogleMap.
package stubs.maps;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MapFragment.class)
public class ShadowMapFragment {

    @RealObject
    private MapFragment realFragment;
    private StubGoogleMap map;

    /**
     * The map that the fragment handed to getMapAsync's callback, or null before.
     */
    public static StubGoogleMap getMap(MapFragment fragment) {
        return ((ShadowMapFragment) Shadow.extract(fragment)).map;
    }

    // The real fragment starts loading Play Services here; only Fragment's own part runs.
    @Implementation
    protected void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        // Map attributes in layout XML go unread here, unlike the real fragment, which turns them
        // into the map's options.
        reflector(FragmentReflector.class, realFragment).onInflate(activity, attrs, savedInstanceState);
    }

    @Implementation
    protected void onAttach(Activity activity) {
        reflector(FragmentReflector.class, realFragment).onAttach(activity);
    }

    /**
     * The map's view, with the watermark that Play Services puts in a RelativeLayout.
     */
    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        RelativeLayout content = new RelativeLayout(inflater.getContext());
        ImageView watermark = new ImageView(inflater.getContext());
        watermark.setTag("GoogleWatermark");
        content.addView(watermark);
        mapView.addView(content);
        return mapView;
    }

    // As with Play Services, the callback runs later on the main thread, once the map is ready.
    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new StubGoogleMap();
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map.googleMap));
    }

    @ForType(Fragment.class)
    interface FragmentReflector {
        @Direct
        void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState);

        @Direct
        void onAttach(Activity activity);
    }
}
