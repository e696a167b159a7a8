// Stand-in for Google Places' Places entry point (play-services-places is not served, and the Places service is
// Google's): its APIs can be added to a GoogleApiClient, whose connection then fails with SERVICE_MISSING, and a
// lookup answers with the API_NOT_CONNECTED status and no places.
package com.google.android.gms.location.places;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class Places {

    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API =
            new Api<>("Places.GEO_DATA_API", new MissingServiceBuilder(), new Api.ClientKey<MissingServiceClient>());
    public static final Api<Api.ApiOptions.NoOptions> PLACE_DETECTION_API =
            new Api<>("Places.PLACE_DETECTION_API", new MissingServiceBuilder(), new Api.ClientKey<MissingServiceClient>());

    public static final GeoDataApi GeoDataApi = new GeoDataApi() {
        @Override
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            // Every lookup ignores the client and the IDs and answers API_NOT_CONNECTED with no
            // places, whereas the library asks the Places service.
            return new AnsweredResult(new PlaceBuffer(
                    new Status(CommonStatusCodes.API_NOT_CONNECTED, "Places service is not available"),
                    Collections.<Place>emptyList()));
        }
    };

    private Places() {
    }

    /** A result known at once; callbacks still arrive on the main thread, as the library's do. */
    private static final class AnsweredResult extends PendingResult<PlaceBuffer> {
        private final PlaceBuffer mResult;
        private boolean mCanceled;

        AnsweredResult(PlaceBuffer result) {
            mResult = result;
        }

        @Override
        public PlaceBuffer await() {
            return mResult;
        }

        @Override
        public PlaceBuffer await(long time, TimeUnit unit) {
            return mResult;
        }

        @Override
        public void cancel() {
            mCanceled = true;
        }

        @Override
        public boolean isCanceled() {
            return mCanceled;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super PlaceBuffer> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!mCanceled) {
                        callback.onResult(mResult);
                    }
                }
            });
        }

        @Override
        public void setResultCallback(ResultCallback<? super PlaceBuffer> callback, long time, TimeUnit unit) {
            // The time limit is ignored because the result is already known when the callback is
            // set.
            setResultCallback(callback);
        }
    }

    private static final class MissingServiceBuilder extends Api.AbstractClientBuilder<MissingServiceClient, Api.ApiOptions.NoOptions> {
        @Override
        public MissingServiceClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
            return new MissingServiceClient(looper);
        }
    }

    /**
     * The client of a service this device does not have: every connection attempt fails, reported on the client's
     * looper as the library's clients report it.
     */
    private static final class MissingServiceClient implements Api.Client {
        private final Handler mHandler;

        MissingServiceClient(Looper looper) {
            mHandler = new Handler(looper);
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Every connect ends in SERVICE_MISSING, where a library client binds to the
                    // Places service.
                    callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            });
        }

        @Override
        public void disconnect() {
            // never connected, so there is no binding to drop
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
            throw new IllegalStateException("Places service is not available");
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            // Returns false, unlike a library Places client, which depends on Google Play
            // services.
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            throw new UnsupportedOperationException("Places provides no sign-in");
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.println(prefix + "Places: service missing");
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}
