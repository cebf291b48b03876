/*
 * Keeps app and session state in one shared SharedPreferences instance and builds server endpoint
 * URLs from a stored connect host. init must run once before the getters and savers, which all
 * read or write the static _prefs directly. getConnectHost and registerPrefChangeListener check
 * for init first, and getConnectHost falls back to a built-in host when init has not run or
 * nothing usable is stored. Each URL builder gets the host from getConnectHost, adds a trailing
 * slash if needed and fills a format template; some also add a stored token. Every save uses
 * commit(), so the write is finished before the method returns.
 */
package com.fenlanix.android.esnuilib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenlanix.android.esnuilib.utility.UiUtil;

import java.util.UUID;

/**
 * Every member is static, so all callers in the process share one _prefs reference and one
 * IP-based flag.
 */
public class ESPrefs
{
    /**
     * Null until init runs; only init assigns it.
     */
    private static SharedPreferences _prefs;
    /**
     * Set by the first init call; after that init ignores further calls, and prefInitialized
     * checks it.
     */
    private static boolean _isInitialized = false;

    private final static String TAG = ESPrefs.class.getSimpleName();

    public static final String KEY_CONNECT_HOST = "key_connect_host";
    /**
     * Ends with a slash, so templates that begin with "%sapi" join to it directly. Used when no
     * host is stored, when the stored host is empty, or before init.
     */
    private static final String CONNECT_HOST_DEFAULT = "https://global.connect-host.example/";

    // Server endpoint formats, filled with the connect host and request values
    private static final String CONNECT_URL = "%sapi/app/v1/connect";
    /**
     * Like the other templates, the first %s takes the host with its trailing slash; any later %s
     * take the request values in order.
     */
    private static final String GLOBAL_CONNECT_URL = "%sapi/app/v1/globalconnect";
    private static final String DEVICE_CAPABILITY = "%sapi/app/v1/sessiondevice/%s/devicecapability";
    private static final String DEVICE_INFO = "%sapi/app/v1/sessiondevice/%s/deviceinfo";
    /**
     * Three %s slots: host, session device id, then auth token. join_chat_room is always false.
     */
    private static final String WEB_SOCKET_URL = "%sapi/app/v1/websocket/connect?sessiondeviceid=%s&auth_token=%s&join_chat_room=false";
    private static final String IMAGE_UPLOAD_URL = "%sapi/app/v1/session/%s/uploadfile";
    private static final String ANNOTATION_IMAGE_UPLOAD_URL = "%sapi/app/v1/sessiondevice/%s/uploadPausedImage";
    private static final String CREATE_SESSION_URL = "%sapi/selfservice/v1/startSession";
    private static final String GET_CONNECTION_CODE_URL = "%sapi/selfservice/v1/startAssistedService";
    private static final String CHECK_AVAILABILITY_URL = "%sapi/selfservice/v1/hoursOfOperation";
    private static final String WRAP_SESSION_URL = "%sapi/selfservice/v2.0/wrapSession";
    /**
     * Takes five strings and one integer for auto_launch_gp. getSelfServiceURL passes the context
     * id before the session id to match the query order here.
     */
    private static final String SELF_SERVICE_URL = "%sapi/selfservice/v2.1/startSelfHelp?session_context_id=%s&session_id=%s&session_device_id=%s&auth_token=%s&auto_launch_gp=%d";
    private static final String LOG_SELF_SERVICE_EVENT_URL = "%sapi/selfservice/v1/logSelfServiceEvent";

    // Internal Preference Names
    private static final String USER_AGENT = "user_agent";
    private static final String JWT_TOKEN = "jwt_token";
    private static final String JWT_SESSION_TOKEN = "jwt_session_token";
    /**
     * Public so callers can compare them with what getCoBrowseStatus returns.
     */
    public static final String CO_BROWSE_CONNECTED = "co_browse_connected";
    public static final String CO_BROWSE_DISCONNECTED = "co_browse_disconnected";
    private static final String CO_BROWSE_STATUS = "co_browse_status";
    /**
     * Public values for saveLiveFeedStatus; getLiveFeedStatus returns LIVE_FEED_NOT_STARTED when
     * nothing has been saved.
     */
    public static final String LIVE_FEED_NOT_STARTED = "live_feed_not_started";
    public static final String LIVE_FEED_CONNECTED = "live_feed_connected";
    public static final String LIVE_FEED_DISCONNECTED = "live_feed_disconnected";
    private static final String LIVE_FEED_STATUS = "live_feed_status";
    private static final String CONNECTION_CODE = "connection_code";
    private static final String SESSION_INFO = "session_info";
    private static final String WEB_SOCKET_PAYLOAD = "websocketPayload";
    private static final String FIRST_CONTACT_PAYLOAD = "firstContactPayload";
    private static final String CONNECTION_CODE_TTL = "connection_code_ttl";
    private static final String INSTALLATION_ID = "installation_id";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String EMAIL = "email";
    private static final String COMPANY_NAME = "companyName";
    private static final String ONLY_SEE_SUPPORT = "only_see_support";
    private static final String SEE_SUPPORT_NO_REMOTE = "see_support_no_remote";
    private static final String REGISTER_REQUEST_RESPONSE = "registerRequestResponse";
    private static final String RELAY_DATA = "relayData";

    private static final String SAMSUNG_ACTIVATION_CODE = "samsung_activation";
    /**
     * IsSamsungActivationDone treats this value, in any letter case, as not activated, and treats
     * any other stored value as activated.
     */
    private static final String SAMSUNG_ACTIVATION_CODE_DEFAULT = "NOT_DONE";
    /**
     * Held only in memory, so it is false again in each new process until setIPBasedURL sets it.
     */
    private static boolean sIsIPBasedURL = false;

    // Public method to init
    public static void init(SharedPreferences prefs)
    {
        // Only the first call stores its preferences object; later calls, even with a different
        // object, change nothing and log nothing.
        if (!_isInitialized)
        {
            _prefs = prefs;
            _isInitialized = true;
        }
    }

    public static void registerPrefChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        // Without init the listener is not registered; the only sign is the error logged by
        // prefInitialized.
        if (prefInitialized("registerPrefChangeListener"))
        {
            _prefs.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * Logs the caller's method name so a missing init can be traced to its caller; returns false
     * in that case.
     */
    private static boolean prefInitialized(String method)
    {
        boolean isInitialized = true;

        if (!_isInitialized)
        {
            Log.e(TAG, method + " called without initialization.");
            isInitialized = false;
        }

        return isInitialized;
    }

    //
    // Save CO_BROWSE STATUS
    //
    public static void saveCoBrowseStatus(String status)
    {
        // commit() writes synchronously on the calling thread and returns a success flag, which is
        // ignored here and in the other save methods.
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(CO_BROWSE_STATUS, status);
        editor.commit();

        Log.d(TAG, "saveCobrowseStatus: " + status);
    }

    //
    // get CO_BROWSE STATUS
    //
    public static String getCoBrowseStatus()
    {
        // Returns CO_BROWSE_DISCONNECTED when no status has been saved.
        return _prefs.getString(CO_BROWSE_STATUS, CO_BROWSE_DISCONNECTED);
    }

    //
    // Save LIVE_FEED STATUS
    //
    public static void saveLiveFeedStatus(String status)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(LIVE_FEED_STATUS, status);
        editor.commit();

        Log.d(TAG, "saveLiveFeedStatus: " + status);
    }

    //
    // get LIVE_FEED STATUS
    //
    public static String getLiveFeedStatus()
    {
        return _prefs.getString(LIVE_FEED_STATUS, LIVE_FEED_NOT_STARTED);
    }

    //
    // JWT Token
    //
    public static String getJWTToken()
    {
        // Returns an empty string, not null, when no token is stored.
        return _prefs.getString(JWT_TOKEN, "");
    }

    public static void saveJWTToken(String token)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(JWT_TOKEN, token);
        editor.commit();

        Log.d(TAG, "saveJWTToken");
    }

    //
    // JWT Session Token
    //
    public static String getJWTSessionToken()
    {
        return _prefs.getString(JWT_SESSION_TOKEN, "");
    }

    public static void saveUserAgent(String userAgent)
    {

        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(USER_AGENT, userAgent);
        editor.commit();

        Log.d(TAG, "saveUserAgent: " + userAgent);
    }

    public static String getUserAgent()
    {
        // Returns null when nothing is stored, unlike the token getters, which return an empty
        // string.
        return _prefs.getString(USER_AGENT, null);
    }

    public static void saveJWTSessionToken(String token)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(JWT_SESSION_TOKEN, token);
        editor.commit();

        Log.d(TAG, "saveJWTToken");
    }

    //
    // Connection Code
    //
    public static void saveConnectionCode(String code)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(CONNECTION_CODE, code);
        editor.commit();

        Log.d(TAG, "saveConnectionCode: " + code);
    }

    //
    // Connection Code
    //
    public static String getConnectionCode()
    {
        return _prefs.getString(CONNECTION_CODE, "");
    }

    //
    // Connect URL
    //
    public static String getConnectUrl(Context ctx)
    {
        // The host may be stored with or without a final slash, and the next step makes it end in
        // one either way.
        String connectHost = ESPrefs.getConnectHost(ctx);

        // check if it has '/' at the end
        if (!connectHost.endsWith("/"))
        {
            connectHost += "/";
        }
        String newConnectUrl;
        // When UiUtil.isNexusConnectApp returns true, the globalconnect endpoint is used instead
        // of connect. Both templates take only the host.
        if(UiUtil.isNexusConnectApp(ctx))
            newConnectUrl = String.format(GLOBAL_CONNECT_URL, connectHost);
        else
            newConnectUrl = String.format(CONNECT_URL, connectHost);
        return newConnectUrl;
    }

    //
    // Device Capability URL
    //
    public static String getDeviceCapabilityUrl(Context ctx, String sessionDeviceId)
    {
        String connectHost = ESPrefs.getConnectHost(ctx);

        // check if it has '/' at the end
        if (!connectHost.endsWith("/"))
        {
            connectHost += "/";
        }

        // For host "H/" and device id "D" this gives
        // "H/api/app/v1/sessiondevice/D/devicecapability".
        String newUrl = String.format(DEVICE_CAPABILITY, connectHost, sessionDeviceId);

        return newUrl;
    }

    //
    // Device Info URL
    //
    public static String getDeviceInfoUrl(Context ctx, String sessionDeviceId)
    {
        String connectHost = ESPrefs.getConnectHost(ctx);

        // check if it has '/' at the end
        if (!connectHost.endsWith("/"))
        {
            connectHost += "/";
        }

        String newUrl = String.format(DEVICE_INFO, connectHost, sessionDeviceId);

        return newUrl;
    }

    //
    // Websocket URL
    //
    public static String getWebsocketUrl(Context ctx, String sessionDeviceId)
    {
        String connectHost = ESPrefs.getConnectHost(ctx);

        // check if it has '/' at the end
        if (!connectHost.endsWith("/"))
        {
            connectHost += "/";
        }
        connectHost = connectHost.replaceAll("https://", "wss://");

        // Uses the session token, not the value from getJWTToken. If no session token is stored,
        // the URL ends with an empty "auth_token=" followed by the fixed join_chat_room part.
        // Values are inserted as given, without URL encoding.
        String newUrl = String.format(WEB_SOCKET_URL, connectHost, sessionDeviceId, getJWTSessionToken());

        return newUrl;
    }

    //
    // Image Upload URL
    //
    public static String getImageUploadUrl(Context ctx, String sessionDeviceId)
    {
        String connectHost = ESPrefs.getConnectHost(ctx);

        // check if it has '/' at the end
        if (!connectHost.endsWith("/"))
        {
            connectHost += "/";
        }

        String newUrl = String.format(IMAGE_UPLOAD_URL, connectHost, sessionDeviceId);

        return newUrl;
    }

    //
    // Annotation Image Upload URL
    //
    public static String getAnnotationImageUploadUrl(Context ctx, String sessionDeviceId)
    {
        String connectHost = ESPrefs.getConnectHost(ctx);

        // check if it has '/' at the end
        if (!connectHost.endsWith("/"))
        {
            connectHost += "/";
        }

        // For host "H/" and device id "D" this gives
        // "H/api/app/v1/sessiondevice/D/uploadPausedImage".
        String newUrl = String.format(ANNOTATION_IMAGE_UPLOAD_URL, connectHost, sessionDeviceId);

        return newUrl;
    }

    //
    // Create Session URL
    //
    public static String getCreateSessionURL(Context context)
    {
        String connectHost = ESPrefs.getConnectHost(context);

        // check if it has '/' at the end
        if (!connectHost.endsWith("/"))
        {
            connectHost += "/";
        }

        // The self-service templates need only the host; any request data goes elsewhere.
        String newUrl = String.format(CREATE_SESSION_URL, connectHost);

        return newUrl;
    }

    //
    // Get Connection Code URL
    //
    public static String getConnectionCodeURL(Context context)
    {
        String connectHost = ESPrefs.getConnectHost(context);

        // check if it has '/' at the end
        if (!connectHost.endsWith("/"))
        {
            connectHost += "/";
        }

        String newUrl = String.format(GET_CONNECTION_CODE_URL, connectHost);

        return newUrl;
    }


    //
    // Get Hours of Operation URL
    //
    public static String getHoursOfOperationURL(Context context)
    {
        String connectHost = ESPrefs.getConnectHost(context);

        // check if it has '/' at the end
        if (!connectHost.endsWith("/"))
        {
            connectHost += "/";
        }

        String newUrl = String.format(CHECK_AVAILABILITY_URL, connectHost);

        return newUrl;
    }

    public static String getWrapSessionURL(Context context)
    {
        String connectHost = ESPrefs.getConnectHost(context);

        // check if it has '/' at the end
        if (!connectHost.endsWith("/"))
        {
            connectHost += "/";
        }

        String newUrl = String.format(WRAP_SESSION_URL, connectHost);

        return newUrl;
    }

    /**
     * Unlike the other accessors, this one works before init and then returns
     * CONNECT_HOST_DEFAULT.
     */
    public static String getConnectHost(Context context)
    {
        String connectHostURL = null;

        if (!prefInitialized("getConnectHost"))
        {
            connectHostURL = CONNECT_HOST_DEFAULT;
        }
        else
        {
            // The default passed here covers a missing key. The check below also handles a stored
            // empty string.
            connectHostURL = _prefs.getString(KEY_CONNECT_HOST, CONNECT_HOST_DEFAULT);

            // An empty stored host would otherwise turn every built URL into a path with no host,
            // such as "/api/...".
            if (connectHostURL == null || connectHostURL.isEmpty())
            {
                connectHostURL = CONNECT_HOST_DEFAULT;
            }
        }

        return connectHostURL;

    }

    //
    // Self Service URL
    //
    public static String getSelfServiceURL(Context context, String sessionId, String sessionContaxtId, String sessionDeviceID, String display_order, String workflow_id, int autoNagivateGP)
    {
        String connectHost = ESPrefs.getConnectHost(context);

        // check if it has '/' at the end
        if (!connectHost.endsWith("/"))
        {
            connectHost += "/";
        }

        // Uses the token saved by saveJWTToken, unlike getWebsocketUrl, which uses the session
        // token.
        String auth_token = ESPrefs.getJWTToken();

        String newUrl = String.format(SELF_SERVICE_URL, connectHost, sessionContaxtId, sessionId, sessionDeviceID, auth_token, autoNagivateGP);

        // The optional parameters are added only when they are not null. An empty string still
        // adds the key, so "" gives "&display_order=" with no value.
        if (display_order != null)
        {
            newUrl += ("&display_order=" + display_order);
        }

        if (workflow_id != null)
        {
            newUrl += ("&workflow_version_id=" + workflow_id);
        }

        return newUrl;
    }

    //
    // Self Service Log Event URL
    //
    public static String getSelfServiceLogEventURL(Context context)
    {
        String connectHost = ESPrefs.getConnectHost(context);

        // check if it has '/' at the end
        if (!connectHost.endsWith("/"))
        {
            connectHost += "/";
        }

        String newUrl = String.format(LOG_SELF_SERVICE_EVENT_URL, connectHost);

        return newUrl;
    }

    /**
     * Writes the default even when the IP-based flag is set, which saveConnectHostURL would block.
     */
    public static void setConnectHostDefault(Context context)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(KEY_CONNECT_HOST, CONNECT_HOST_DEFAULT);
        editor.commit();

        Log.d(TAG, "Connect host url value was set to default.");
    }

    public static void saveConnectHostURL(String key_connect_host)
    {
        // While the IP-based flag is true, the call does nothing and the stored host stays as it
        // was.
        if (!sIsIPBasedURL)
        {
            SharedPreferences.Editor editor = _prefs.edit();
            editor.putString(KEY_CONNECT_HOST, key_connect_host);
            editor.commit();

            Log.d(TAG, "Connect host url value was set.");
        }
    }

    public static void setIPBasedURL(boolean isIPBasedUrl)
    {
        // Changes only how later saveConnectHostURL calls behave; nothing is persisted.
        ESPrefs.sIsIPBasedURL = isIPBasedUrl;
    }

    public static void ActivateSamsungMode()
    {
        SharedPreferences.Editor editor = _prefs.edit();
        // Any stored value other than the default marks activation as done.
        editor.putString(SAMSUNG_ACTIVATION_CODE, "SUCCESS");
        editor.commit();

        Log.d(TAG, "Connect host url value was set to default.");
    }

    public static void RevokeSamsungActivation()
    {
        SharedPreferences.Editor editor = _prefs.edit();
        // Puts back the default value, so IsSamsungActivationDone returns false afterwards.
        editor.putString(SAMSUNG_ACTIVATION_CODE, SAMSUNG_ACTIVATION_CODE_DEFAULT);
        editor.commit();

        Log.d(TAG, "Connect host url value was set to default.");
    }

    public static boolean IsSamsungActivationDone()
    {
        boolean isActivationDone = false;

        Log.d(TAG, "IsSamsungActivationDone Called");

        String actvationCode = _prefs.getString(SAMSUNG_ACTIVATION_CODE, SAMSUNG_ACTIVATION_CODE_DEFAULT);

        // Case-insensitive, so "not_done" also counts as not done. A missing key reads as the
        // default and gives false.
        if (actvationCode.compareToIgnoreCase(SAMSUNG_ACTIVATION_CODE_DEFAULT) != 0)
        {
            isActivationDone = true;
        }

        return isActivationDone;
    }

    // WEB SOCKET PAYLOAD
    public static void saveWebsocketPayload(String websocketPayload)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(WEB_SOCKET_PAYLOAD, websocketPayload);
        editor.commit();

        Log.d(TAG, "saveWebsocketPayload: " + websocketPayload);
    }

    // Get WEB SOCKET PAYLOAD
    public static String getWebsocketPayload()
    {
        // Returns an empty string when no payload has been saved.
        return _prefs.getString(WEB_SOCKET_PAYLOAD, "");
    }

    // Json payload of first contact
    public static void saveFirstContactPayload(String firstContactPayload)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(FIRST_CONTACT_PAYLOAD, firstContactPayload);
        editor.commit();

        Log.d(TAG, "saveFirstContactPayload: " + firstContactPayload);
    }

    // Get FIRST_CONTACT_PAYLOAD
    public static String getFirstContactPayload()
    {
        return _prefs.getString(FIRST_CONTACT_PAYLOAD, "");
    }

    // SAVE SESSION INFO
    public static void saveSessionInfo(String sessionInfo)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(SESSION_INFO, sessionInfo);
        editor.commit();

        Log.d(TAG, "saveSessionInfo: " + sessionInfo);
    }

    //
    // Get SESSION_INFO
    //
    public static String getSessionInfo()
    {
        // Returns null, not an empty string, when no session info has been saved.
        return _prefs.getString(SESSION_INFO, null);
    }

    // save registerRequestResponse
    public static void saveRegisterRequestResponse(String registerRequestResponse)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(REGISTER_REQUEST_RESPONSE, registerRequestResponse);
        editor.commit();

        Log.d(TAG, "saveRegisterRequestResponse: " + registerRequestResponse);
    }

    // Get registerRequestResponse
    public static String getRegisterRequestResponse()
    {
        return _prefs.getString(REGISTER_REQUEST_RESPONSE, "");
    }

    // save relayData
    public static void saveRelayData(String relayData)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(RELAY_DATA, relayData);
        editor.commit();

        // The log label is reused from saveRegisterRequestResponse, but the value written is
        // relayData under RELAY_DATA.
        Log.d(TAG, "saveRegisterRequestResponse: " + relayData);
    }

    // Get relayData
    public static String getRelayData()
    {
        return _prefs.getString(RELAY_DATA, "");
    }

    // Get CONNECTION_CODE_TTL
    public static long getConnectionCodeTTL()
    {
        // Returns 0 when no TTL has been saved.
        return _prefs.getLong(CONNECTION_CODE_TTL, 0);
    }

    // Save Connection Code TTL
    public static void saveConnectionCodeTTL(long connectionCodeTTL)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putLong(CONNECTION_CODE_TTL, connectionCodeTTL);
        editor.commit();

        Log.d(TAG, "saveConnectionCodeTTL: " + connectionCodeTTL);
    }

    /**
     * Creates the id on the first call and persists it, so later calls get the same value until
     * the preferences are cleared. It is a random UUID in upper case, 36 characters with hyphens.
     */
    public static String getInstallationID()
    {
        String id = _prefs.getString(INSTALLATION_ID, null);

        if (id == null)
        {
            id = UUID.randomUUID().toString().toUpperCase();
            // Saving right away means that if two reads happen one after another, the second finds
            // the stored id instead of making a new one.
            saveInstallationID(id);
        }

        return id;
    }

    public static String getCompanyName() {
        // Returns null when no company name has been saved.
        String companyName = _prefs.getString(COMPANY_NAME, null);

        return companyName;
    }

    /**
     * Private, so the id is written only through getInstallationID.
     */
    private static void saveInstallationID(String installationID)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(INSTALLATION_ID, installationID);
        editor.commit();

        Log.d(TAG, "saveInstallationID: " + installationID);
    }

    public static void saveFirstName(String firstName)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(FIRST_NAME, firstName);
        editor.commit();

        // The log label is shared with saveInstallationID; the value written is the first name
        // under FIRST_NAME.
        Log.d(TAG, "saveInstallationID: " + firstName);
    }

    public static void saveLastName(String lastName)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(LAST_NAME, lastName);
        editor.commit();

        Log.d(TAG, "saveInstallationID: " + lastName);
    }

    public static void saveEmail(String email)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(EMAIL, email);
        editor.commit();

        Log.d(TAG, "saveInstallationID: " + email);
    }

    public static void saveCompanyName(String companyName) {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(COMPANY_NAME, companyName);
        editor.commit();

        Log.d(TAG, "Company Name: " + companyName);
    }

    public static void saveOnlySeeSupport(boolean value)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putBoolean(ONLY_SEE_SUPPORT, value);
        editor.commit();

        Log.d(TAG, "setOnlySeeSupport: " + value);
    }

    public static boolean isOnlySeeSupport ()
    {
        // Returns false when the flag has never been saved.
        return _prefs.getBoolean(ONLY_SEE_SUPPORT, false);
    }

    public static void saveSeeSupportWithoutRemote(boolean value)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putBoolean(SEE_SUPPORT_NO_REMOTE, value);
        editor.commit();

        // The log label matches saveOnlySeeSupport, but the key written is SEE_SUPPORT_NO_REMOTE.
        Log.d(TAG, "setOnlySeeSupport: " + value);
    }

    public static boolean isSeeSupportWithoutRemote()
    {
        // Returns false when the flag has never been saved.
        return _prefs.getBoolean(SEE_SUPPORT_NO_REMOTE, false);
    }

    public static String getFirstName()
    {
        // The name and email getters return an empty string, not null, when nothing is saved.
        return _prefs.getString(FIRST_NAME, "");
    }

    public static String getLastName()
    {
        return _prefs.getString(LAST_NAME, "");
    }

    public static String getEmail()
    {
        return _prefs.getString(EMAIL, "");
    }

}
