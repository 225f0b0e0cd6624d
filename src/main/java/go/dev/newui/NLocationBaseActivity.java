/*
 * Finds the device's city for screens built on this base activity and reports it to one
 * OnFindLocation listener. A successful settings check or an accepted settings dialog starts
 * getLocation, which polls the fused provider until a last location exists. findCity then
 * reverse-geocodes that location on a worker thread and posts the outcome to the main-thread
 * handler. The handler stores the city and calls onFind with getCurrentLocation, which reads the
 * shared mLastLocation and cityName fields. The Google API client connects in onStart and
 * disconnects in onStop.
 */
package go.dev.newui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;

import go.dev.newui.objects.OnFindLocation;
import go.dev.newui.utility.AppUtil;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class NLocationBaseActivity extends BaseActivity implements LocationListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    /**
     * Request code for the location-settings dialog; onActivityResult matches it to either resume
     * the lookup or cancel it.
     */
    private static final int REQUEST_CHECK_SETTINGS = 2;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Written by the poll in getLocation and read by the geocoding thread and by
     * getCurrentLocation; it stays null until a fix is found.
     */
    private Location mLastLocation;
    /**
     * Set only when the handler receives a status-1 message; until then getCurrentLocation reports
     * the city as "".
     */
    private String cityName;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mGoogleApiClient == null) {
            // Built with location services and place detection, and this activity takes both
            // connection callbacks.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .addApi(Places.PLACE_DETECTION_API)
                    .build();
        }
        // Created in onCreate on the main thread, so messages sent from findCity's worker thread
        // are handled there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Status 1 means the geocoder produced a result; status 0 is sent after an
                // exception and is dropped without calling the listener.
                int status = msg.getData().getInt("status");
                if (status == 1) {
                    cityName = msg.getData().getString("location");
                    if (onFindLocation != null) {
                        // City, latitude and longitude are reported together as the three-string
                        // array from getCurrentLocation.
                        onFindLocation.onFind(getCurrentLocation());
                    }
                }
            }
        };

    }

    /**
     * Single listener slot: addOnFindLocation replaces any earlier listener, and while it is null
     * both results and cancels are dropped.
     */
    OnFindLocation onFindLocation ;

    public void addOnFindLocation(OnFindLocation onFindLocation) {
        this.onFindLocation = onFindLocation;
    }

    /**
     * Polls the fused provider. The first try runs at once (delay 0), then it retries every 1000
     * ms until getLastLocation returns a location. With neither fine nor coarse permission it
     * returns without rescheduling, so polling stops and no callback follows; it stops too once
     * the screen is destroyed. While the client is disconnected (from onStop to onStart) it only
     * waits.
     */
    private void getLocation() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed() || ActivityCompat.checkSelfPermission(NLocationBaseActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(NLocationBaseActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                mLastLocation = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;
                if (mLastLocation != null) {
                    // A fix hands off to the geocoding thread, and polling ends here because
                    // nothing is posted again.
                    findCity();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 0);
    }

    /**
     * Asks the settings API whether the device can serve a high-accuracy request (interval 10000
     * ms, fastest 5000 ms). SUCCESS starts polling at once. RESOLUTION_REQUIRED shows the system
     * dialog, whose answer arrives in onActivityResult. SETTINGS_CHANGE_UNAVAILABLE ends with no
     * lookup and no listener call.
     */
    private void displayLocationSettingsRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();

                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                    case LocationSettingsStatusCodes.SUCCESS:
                        getLocation();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // A SendIntentException is only logged, so the lookup stays stopped
                            // and the listener is not called.
                            status.startResolutionForResult(NLocationBaseActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            AppUtil.printError(e);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Returns {city, latitude, longitude} as strings, with "" for any part not yet known. For
     * example, before any fix it returns three empty strings; with a fix at 51.5, -0.12 and no
     * city yet it returns {"", "51.5", "-0.12"}.
     */
    public String[] getCurrentLocation() {
        String cityName = "", dLat = "", dLong = "";
        if (!StringUtils.isEmpty(this.cityName)) {
            cityName = this.cityName;
        }
        dLat = mLastLocation == null ? "" : String.valueOf(mLastLocation.getLatitude());
        dLong = mLastLocation == null ? "" : String.valueOf(mLastLocation.getLongitude());
        return new String[]{cityName, dLat, dLong};
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                // When the user accepts the settings change, polling starts; a cancel goes to the
                // listener's cancel, and other result codes do nothing.
                if (resultCode == RESULT_OK) {
                    getLocation();
                } else if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == RESULT_CANCELED) {
                    if (onFindLocation != null) {
                        onFindLocation.cancel();
                    }
                }
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private void findCity() {
        new Thread(new Runnable() {
            String location;

            @Override
            public void run() {
                int status = 0;
                try {
                    // If no fix is stored when the thread runs, it goes back to polling instead of
                    // geocoding.
                    if (mLastLocation == null) {
                        getLocation();
                        return;
                    }
                    Geocoder gcd = new Geocoder(NLocationBaseActivity.this, Locale.getDefault());
                    List<Address> addresses = gcd.getFromLocation(mLastLocation.getLatitude(),
                            mLastLocation.getLongitude(), 1);
                    // An empty list ends the thread without sending any message, so the listener
                    // is not called.
                    if (addresses != null && addresses.size() == 0) {
                        return;
                    }
                    Address result = addresses.get(0);
                    String oLocation = "";
                    String adminArea = StringUtils.isEmpty(result.getAdminArea()) ? null : result.getAdminArea();
                    String locality = StringUtils.isEmpty(result.getLocality()) ? null : result.getLocality();
                    String countryName = StringUtils.isEmpty(result.getCountryName()) ? null : result.getCountryName();
                    // Picks the first non-empty value of admin area, then locality, then country
                    // name. For example, an address with no admin area and locality "Springfield"
                    // yields "Springfield". If all three are empty, the city stays "" but status
                    // is still 1.
                    if (!StringUtils.isEmpty(adminArea)) {
                        oLocation = adminArea;
                    } else {
                        if (!StringUtils.isEmpty(locality)) {
                            oLocation = locality;
                        } else {
                            if (!StringUtils.isEmpty(countryName)) {
                                oLocation = countryName;
                            }
                        }
                    }
                    location = oLocation;
                    status = 1;
                } catch (Exception e) {
                    AppUtil.printError(e);
                }

                Message message = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("status", status);
                bundle.putString("location", location);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }).start();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Connecting does not start a lookup; the poll in getLocation checks isConnected on each
        // try instead.
        System.out.println("bundle = " + bundle);
    }

    @Override
    public void onStart() {
        // Connects before the superclass onStart, and the disconnect in onStop pairs with it, so
        // the poll reads a location only between the two.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    public void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    public void startLocation() {

    }
}
