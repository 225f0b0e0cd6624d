/*
 * A base activity that gets the device's last known location and a place name for it. onCreate
 * builds a GoogleApiClient with the location and place-detection APIs, then runs nested fine and
 * coarse permission checks; the innermost callback checks the location settings. A successful
 * check, or the user accepting the settings dialog in onActivityResult, calls getLocation.
 * getLocation reads the fused last location, and findCity reverse-geocodes it on a worker thread
 * and posts the result to a Handler that stores cityName. Subclasses read both values through
 * getCurrentLocation, and the client is connected in onStart and disconnected in onStop.
 */
package go.dev.newui.utility;

import android.Manifest;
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

import go.dev.newui.BaseActivity;
import go.dev.newui.callback.CallBack;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class NLocationBaseActivity extends BaseActivity implements LocationListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {
    /**
     * This request code ties the settings-resolution dialog to its answer in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 0x2;
    private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    private String cityName;
    private Handler handler;

    public NLocationBaseActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .addApi(Places.PLACE_DETECTION_API)
                    .build();
        }

        // The coarse check is started from the fine-permission callback, and the settings check
        // from the coarse one, so the settings dialog comes after both permission steps.
        checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, new CallBack() {
            @Override
            public void Invoke() {
                checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, new CallBack() {
                    @Override
                    public void Invoke() {
                        displayLocationSettingsRequest();
                    }
                });
            }
        });

        // The Handler is created on the main thread in onCreate, so results posted from findCity's
        // worker are handled there, and cityName is written only on that thread. Status 1 marks a
        // successful geocode; any other status leaves cityName unchanged.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int status = msg.getData().getInt("status");
                if (status == 1) {
                    cityName = msg.getData().getString("location");
                }
            }
        };
    }

    private void getLocation() {
        // Returns only when neither permission is granted; either one is enough to read the last
        // location.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // getLastLocation can return null when no fix is cached; findCity's worker then throws
        // inside its try block and posts status 0.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        findCity();
    }

    /**
     * Builds a high-accuracy request (10 s interval, 5 s fastest) only to test whether the device
     * settings satisfy it; no location updates are requested. setAlwaysShow(true) asks for the
     * resolution dialog to be shown when settings need changing.
     */
    private void displayLocationSettingsRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                // SUCCESS reads the location at once. RESOLUTION_REQUIRED opens the system dialog,
                // whose answer comes back to onActivityResult. Any other status ends the flow
                // without a location.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        getLocation();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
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
     * Returns {placeName, latitude, longitude} as strings, for example {"Ankara", "39.93",
     * "32.85"}; each entry stays "" until its value has been obtained.
     */
    public String[] getCurrentLocation() {
        String[] location = new String[3];
        String placeName = StringUtils.isEmpty(cityName) ? "" : cityName;
        String lat = mLastLocation == null ? "" : String.valueOf(mLastLocation.getLatitude());
        String lng = mLastLocation == null ? "" : String.valueOf(mLastLocation.getLongitude());
        location[0] = placeName;
        location[1] = lat;
        location[2] = lng;
        return location;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and a declined settings dialog only go on to super.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == RESULT_OK) {
                //The user agreed to make required location settings changes.
                getLocation();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Runs on a separate thread because Geocoder.getFromLocation does blocking network or disk
     * work.
     */
    private void findCity() {
        Thread thread = new Thread(new Runnable() {
            public String location;

            @Override
            public void run() {
                int status = 0;
                try {
                    Geocoder geocoder = new Geocoder(NLocationBaseActivity.this, Locale.getDefault());
                    List<Address> addresses = geocoder.getFromLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude(), 1);

                    // An empty result returns without posting, so cityName keeps its previous
                    // value.
                    if (addresses != null && addresses.size() == 0) {
                        return;
                    }
                    Address address = addresses.get(0);
                    String adminArea = StringUtils.isEmpty(address.getAdminArea()) ? null : address.getAdminArea();
                    String locality = StringUtils.isEmpty(address.getLocality()) ? null : address.getLocality();
                    String countryName = StringUtils.isEmpty(address.getCountryName()) ? null : address.getCountryName();
                    // Prefers the admin area, then the locality, then the country name, and
                    // otherwise ""; for example, an empty admin area with locality "Izmir" gives
                    // "Izmir".
                    location = StringUtils.isEmpty(adminArea) ? !StringUtils.isEmpty(locality) ? locality :
                            !StringUtils.isEmpty(countryName) ? countryName : "" : adminArea;
                    status=1;


                } catch (Exception e) {
                    AppUtil.printError(e);
                }
                // Posted after both success and a caught exception; after a failure, status is 0
                // and location is still null.
                Message message = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("status", status);
                bundle.putString("location", location);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        });
        thread.start();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        System.out.println("bundle = " + bundle);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onStart() {
        // Connecting here and disconnecting in onStop ties the client's connection to the
        // activity's visible lifetime.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    public void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }


}
