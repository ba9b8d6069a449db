// Stand-in for Play Services' availability check under Robolectric (the host has no Play Services app).
package stubs.playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

	// The host gives location the way Play Services would (fixes through onLocationChanged), so
	// the check reports the services as present.
	@Implementation
	protected int isGooglePlayServicesAvailable(Context context) {
		// Always success; the real check inspects the installed Play Services app.
		return ConnectionResult.SUCCESS;
	}
}
