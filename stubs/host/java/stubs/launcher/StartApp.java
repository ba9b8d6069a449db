// Start command (README): runs the app under Robolectric, its host here, from ScanActivity to the restaurant list on the backend stand-in.
package stubs.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivolio.qibilivraison.R;
import com.brivolio.qibilivraison.page.RestaurantListActivity;
import com.brivolio.qibilivraison.page.ScanActivity;
import com.google.android.gms.maps.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.backend.BackendServer;
import stubs.maps.ShadowMapFragment;
import stubs.maps.StubGoogleMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendServer.start();
		double lat = Double.parseDouble(System.getProperty("lat", "45.7640"));
		double lng = Double.parseDouble(System.getProperty("lng", "4.8357"));

		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		show("ScanActivity", scan);
		// Play Services hands the fix to the LocationListener.
		Location fix = new Location("fused");
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		scan.onLocationChanged(fix);

		Intent next = null;
		for (int i = 0; i < 500 && next == null; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			next = Shadows.shadowOf(scan).getNextStartedActivity();
			if (next == null) {
				Thread.sleep(20);
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (next == null) {
			if (dialog != null) {
				show("ScanActivity dialog", dialog.getWindow().getDecorView());
			}
			throw new AssertionError("the restaurant list was not reached");
		}
		RestaurantListActivity list = Robolectric.buildActivity(RestaurantListActivity.class, next).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		show("RestaurantListActivity", list);
		MapFragment map = (MapFragment) list.getFragmentManager().findFragmentById(R.id.map_restaurant_list_info);
		for (StubGoogleMap.StubMarker marker : ShadowMapFragment.getMap(map).markers) {
			System.out.println("  [map marker] " + marker.title + " at " + marker.position.latitude + ", " + marker.position.longitude);
		}
	}

	private static void show(String name, Activity activity) throws Exception {
		show(name, activity.getWindow().getDecorView());
	}

	private static void show(String name, View root) throws Exception {
		System.out.println("=== " + name);
		print(root);
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 1080, 1920);
		}
		try {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bitmap));
			File file = new File("target/screens/" + name.replace(' ', '_') + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("(picture: " + file.getAbsolutePath() + ")");
		} catch (RuntimeException | LinkageError e) {
			System.out.println("(no picture: " + e + ")");
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof WebView && ((WebView) view).getUrl() != null) {
			System.out.println("  [page] " + ((WebView) view).getUrl());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
