// Plain stand-in for the places API of Google Play services, which cannot be had at a version with this class.
package com.google.android.gms.location.places;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Registers a place-detection API whose client, built by GoogleApiClient, binds the Play services
 * places service through the action and descriptor below. The binder is wrapped in a bare
 * IInterface, and this class offers no place queries.
 */
public final class Places {

    private static final Api.ClientKey<PlaceDetectionClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> PLACE_DETECTION_API = new Api<>("Places.PLACE_DETECTION_API",
            new Api.AbstractClientBuilder<PlaceDetectionClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlaceDetectionClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                                        GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
                    return new PlaceDetectionClient(context, looper, settings, callbacks, listener);
                }
            }, CLIENT_KEY);

    private Places() {
    }

    /**
     * Connects like any Play services client: it binds the places service when the device has one.
     */
    static class PlaceDetectionClient extends GmsClient<IInterface> {
        PlaceDetectionClient(Context context, Looper looper, ClientSettings settings,
                             GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
            super(context, looper, 0, settings, callbacks, listener);
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.location.places.PlaceDetectionApi";
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.location.places.internal.IPlaceDetectionService";
        }

        @Override
        protected IInterface createServiceInterface(final IBinder binder) {
            return new IInterface() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
