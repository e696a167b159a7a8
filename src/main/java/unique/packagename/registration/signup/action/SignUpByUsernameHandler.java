package unique.packagename.registration.signup.action;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.http.FastPostHttp;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.util.StringUtils;

/**
 * Runs registration and login requests against the web service on background threads and reports
 * every outcome to the state provider. Callbacks arrive on those worker threads, not on the UI
 * thread.
 */
public class SignUpByUsernameHandler {

    private ISignUpByUsernameStateProvider stateProvider = null;

    /**
     * Server response codes. Registration and login share some numbers, so each handler reads only
     * its own set.
     */
    private static final int REGISTRATION_WRONG_EMAIL=410;
    private static final int REGISTRATION_EMAIL_USED=409;
    private static final int REGISTRATION_VIPPIE_ID_USED=408;
    private static final int REGISTRATION_BAD_DATA=400;
    private static final int REGISTRATION_WAITING_FOR_ACTIVATION = 201;

    private static final int REGISTRATION_NOT_ACTIVATED = 445;
    private static final int REGISTRATION_INVALID_LOGIN = 406;
    private static final int REGISTRATION_TOO_MANY_DEVICES = 451;

    private String WS_REGISTER_VIPPIE_ID = "/register.ashx";
    private String WS_LOGIN_VIPPIE_ID = "/authorize.ashx";

    private Context mContext = null;


    public SignUpByUsernameHandler( Context context, ISignUpByUsernameStateProvider stateProvider ) {
        this.mContext = context;
        this.stateProvider = stateProvider;
    }


    /**
     * Sends the registration parameters to the service on a background thread and handles
     * the returned response code.
     * @param registrationParameters
     */
    public void register( final RegistrationParameters registrationParameters,
                          final RegistrationNumber registrationNumber ) {

        Thread fastPostThread = new Thread() {
            public void run() {

                // Builds the request on the worker thread, so a null registrationParameters only
                // fails once the thread is running.
                List<NameValuePair> httpParameters = createRegistrationParameters( registrationParameters.user,
                        registrationParameters.password,
                        registrationParameters.email );

                Log.d( "SignUpByNumberHandler: id registration" );

                String responseString = "";
                // onStart is called before the request, and the matching onEnd comes from
                // handleCreateResponseAsCode, so every start is paired with one end.
                stateProvider.onStart();

                FastPostHttp postHttp = new FastPostHttp();
                try {
                    responseString = postHttp.request(
                            httpParameters,
                            VippieApplication.getWAServersProvider().createUri(
                                    WS_REGISTER_VIPPIE_ID ) );
                    // An empty reply is treated like a failed request, so the code switch sees 1
                    // instead of the default 0 and reports a connection error rather than an
                    // unknown error.
                    if ( StringUtils.isNullOrEmpty( responseString ) ) {
                        responseString = handleResponseAsError();
                    }

                } catch ( Exception e ) {
                    Log.e( "Error sending registration by id request ", e );
                    responseString = handleResponseAsError();
                }
                // Runs on every path, including exceptions, so the provider always gets a result
                // callback followed by onEnd.
                handleCreateResponseAsCode( responseString, registrationParameters, registrationNumber );
            }
        };

        // start Register Response Thread.
        fastPostThread.start();


    }

    protected void handleCreateResponseAsCode( String response, RegistrationParameters registrationParameters,
                                               RegistrationNumber registrationNumber ) {

        // Stays 0 when the response is not a number, and 0 falls through to onUnknownError.
        int code=0;
        try {
            code = Integer.parseInt(response);
            Log.d("RegistrationActivityId: register response code " + response );
        } catch (Exception nfe) {
            nfe.printStackTrace();
        }

        switch( code ) {
            // Matches the "001" produced by handleResponseAsError, because parseInt("001") gives
            // 1.
            case 1:
                stateProvider.onConnectionError();
                break;
            case REGISTRATION_WAITING_FOR_ACTIVATION:
                stateProvider.onWaitingForActivation( registrationParameters, registrationNumber );
                break;
            case REGISTRATION_WRONG_EMAIL:
                stateProvider.onWrongEmail( registrationParameters.email );
                break;
            case REGISTRATION_EMAIL_USED:
                stateProvider.onUsedEmail( registrationParameters.email );
                break;
            case REGISTRATION_VIPPIE_ID_USED:
                stateProvider.onUsedVippieId( registrationParameters.user );
                break;
            default:
                stateProvider.onUnknownError();
        }
        stateProvider.onEnd();
    }

    /**
     * Response code used when the request fails or returns nothing.
     */
    private String handleResponseAsError() {
        // Must parse to 1 so both response handlers report a connection error. It is also three
        // characters long, so the login length check sends it to the code handler, not to the JSON
        // handler.
        return new String( "001" );
    }

    /**
     * Simple List of pairs (name, value) with a concrete format to send the webservice
     * @param user Username localpart
     * @param password String with the password
     * @param email String with the user's email
     */
    protected List<NameValuePair> createRegistrationParameters( String user, String password, String email ) {
        // Parameter names and the fixed "os" and "code" values make up the service's wire format.
        // Changing them changes what the server receives.
        List<NameValuePair> httpParameters = new ArrayList<NameValuePair>( 5 );
        httpParameters.add( new BasicNameValuePair( "os", "and" ) );
        httpParameters.add( new BasicNameValuePair( "un", user));
        httpParameters.add( new BasicNameValuePair( "up", password));
        httpParameters.add( new BasicNameValuePair( "em", email ));
        httpParameters.add( new BasicNameValuePair( "code", "-3"));

        return httpParameters;
    }

    /**
     * Start a FastPost with a webservice to get login details. It can be an error code or JSon dict. <br>
     * So, we have to handle two possible cases.
     *
     * @param context
     * @param userName
     * @param password
     */
    public void loginWithVippieIdFP( final Context context, final String userName, final String password,
                                     final RegistrationNumber registrationNumber ) {

        Thread fastPostThread = new Thread() {
            public void run() {

                List<NameValuePair> httpParameters = createloginParameters( userName, password );

                Log.d( "SignUpByNumberHandler: id login" );

                String responseString = "";
                stateProvider.onStart();

                FastPostHttp postHttp = new FastPostHttp();
                try {
                    responseString = postHttp.request(
                        httpParameters,
                        VippieApplication.getWAServersProvider().createUri(
                                WS_LOGIN_VIPPIE_ID ) );
                    if ( StringUtils.isNullOrEmpty( responseString ) ) {
                        responseString = handleResponseAsError();
                    }

                } catch ( Exception e ) {
                    Log.e( "Error sending login by id request ", e );
                    responseString = handleResponseAsError();
                }

                // Numeric codes are at most three characters, for example "406", so anything
                // longer is parsed as JSON. A numeric reply of four or more digits would reach the
                // JSON parser and fail there.
                if ( responseString.length() > 3 ) {
                    // This is a Json Object
                    handleLoginResponseAsJson( context, responseString, userName, password, registrationNumber );
                } else {
                    // It is an int code
                    handleLoginResponseAsCode(  responseString, userName, password, registrationNumber );
                }
            }
        };

        // start login Response Thread.
        fastPostThread.start();
    }

    /**
     * After Server responded with a JSon dictionary with login details, we:
     * <ul>
     * <li> Get login
     * <li> get password
     * <li> download the user profile with these values
     * </ul>
     * @param responseString String with Json dictionary
     * @param context
     *
     * {"l":"vip","p":"vip"}
     */
    protected void handleLoginResponseAsJson( Context context, String responseString, String userName,
                                              String password, RegistrationNumber registrationNumber ) {

        // Expects a JSON object whose "l" and "p" strings hold the SIP credentials, as in the
        // sample above.
        String sipLogin = null;
        String sipPassword = null;

        try {
            JSONObject json = new JSONObject( responseString );
            sipLogin = json.getString( "l" );
            sipPassword = json.getString( "p" );

            // An empty login or password is treated as rejected credentials rather than passed on
            // to the profile download.
            if ( ! "".equals( sipLogin ) && ! "".equals( sipPassword ) ) {
                downloadProfile(context, sipLogin, sipPassword, registrationNumber);
            } else {
                stateProvider.onWrongUserPass();
            }

        } catch ( JSONException e ) {
            // On a parse failure or a missing key, the error is logged and reported to the provider
            // as an unknown error.
            Log.d( "Registration Activity login id: error or not a JsonObject " + responseString, e );
            stateProvider.onUnknownError();
        }

        // Called as soon as the profile fetch has started, not when it finishes. onAccount can
        // therefore arrive after onEnd.
        stateProvider.onEnd();
    }

    /**
     * @param response String with the code obtained in service response
     * @param password password taken from the user fields
     * @param userName username taken from the user fields
     */
    protected void handleLoginResponseAsCode( String response, String userName, String password,
                                              RegistrationNumber registrationNumber ) {

        // A non-numeric response leaves code at 0, which lands in onUnknownError.
        int code=0;
        try {
            code = Integer.parseInt(response);
            Log.d( "RegistrationActivityId: register response code " + response );
        } catch (Exception nfe) {
            nfe.printStackTrace();
        }

        switch( code ) {
            case 1:
                stateProvider.onConnectionError();
                break;
            case REGISTRATION_INVALID_LOGIN:
            // The server's bad-data reply on login is shown to the user as a wrong username or
            // password.
            case REGISTRATION_BAD_DATA:
                stateProvider.onWrongUserPass();
                break;
            case REGISTRATION_NOT_ACTIVATED:
                stateProvider.onNotActivated();
                break;
            case REGISTRATION_TOO_MANY_DEVICES:
                stateProvider.onTooManyDevices();
                break;
            default:
                stateProvider.onUnknownError();
        }
        stateProvider.onEnd();
    }


    /**
     * Simple List of pairs (name, value) with a concrete format to send the webservice.
     * @param userName String with the username
     * @param password String with the password
     * @return List with the parameters obtained for fastPost
     */
    protected List<NameValuePair> createloginParameters( String userName, String password ) {
        List<NameValuePair> httpParameters = new ArrayList<NameValuePair>( 2 );
        httpParameters.add( new BasicNameValuePair( "un", userName ) );
        httpParameters.add( new BasicNameValuePair( "up", password ) );
        return httpParameters;
    }

    /**
     * Sip and user phone login received. Get details for this user.
     * @param context Context to be used by the provider
     * @param sipLogin
     * @param sipPassword
     */
    private void downloadProfile(  Context context, String sipLogin, String sipPassword,
                                   RegistrationNumber registrationNumber ) {

        // The final true is passed through to fetchMyProfileIfNeeded, and the listener reports the
        // result back to the state provider.
        UserProfileProvider.fetchMyProfileIfNeeded( context, sipLogin, sipPassword,
                new MyProfileDownloadedListener( sipLogin, sipPassword, registrationNumber ), true );

    }


    /**
     * Carries the SIP credentials and number through the asynchronous profile fetch so that
     * onAccount receives them together.
     */
    class MyProfileDownloadedListener implements UserProfileProvider.OnProfileListener {

        private final String sipLogin;
        private final String sipPassword;
        private RegistrationNumber registrationNumber;

        public MyProfileDownloadedListener( String sipLogin, String sipPassword,
                                            RegistrationNumber registrationNumber ) {
            this.sipLogin = sipLogin;
            this.sipPassword = sipPassword;
            this.registrationNumber = registrationNumber;
        }

        @Override
        public void onProfileDownloaded( IUserProfile userProfile ) {

            // Only the phone number is taken from the downloaded profile, and the credentials come
            // from the login reply.
            stateProvider.onAccount( sipLogin, sipPassword, userProfile.getPhone(), registrationNumber );
        }

        @Override
        public void onProfileError() {
            stateProvider.onUnknownError();
        }

    }

}
