/*
 * Runs an Android support session: HTTP calls that create a self-help session, fetch a connection
 * code, check working hours, log events and wrap the session up, plus an assisted-help chain that
 * ends in a live websocket. In that chain a first-contact GET leads to a device-capability POST,
 * then a device-info PUT, then the websocket start through the bound service's communication
 * manager. Each asynchronous callback either starts the next step or reports to the notification
 * object held in mSessionNotification. The one shared instance holds the context, service,
 * websocket URL, closed-by-user and closed-by-agent flags, a reconnect counter and a connection
 * state. A Handler drives the timers: a 45-second heartbeat timeout, a 10-second grace after
 * network loss, and up to 24 reconnect tries 5 seconds apart.
 */
package com.fenlanix.android.esnuilib.nexusSession;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fenlanix.android.communication.IcommunicationCallBack;
import com.fenlanix.android.communication.sprtCommunicationManager;
import com.fenlanix.android.communication.sprtHttpClient;
import com.fenlanix.android.esnuilib.ESPrefs;
import com.fenlanix.android.esnuilib.R;
import com.fenlanix.android.esnuilib.SprtCameraHandler;
import com.fenlanix.android.esnuilib.activities.SprtMainActivity;
import com.fenlanix.android.esnuilib.initialize.SelfServiceData;
import com.fenlanix.android.esnuilib.utility.DeviceDataUtil;
import com.fenlanix.android.esnuilib.utility.UiUtil;
import com.fenlanix.android.esnuilib.utility.Util;
import com.fenlanix.android.taskInfra.ItaskCallBack;
import com.fenlanix.android.taskInfra.sprtService;
import com.fenlanix.android.taskInfra.taskData;
import com.fenlanix.android.taskInfra.taskLaunchData;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SprtNexusSessionManager {

	private static final String LOGTAG = SprtNexusSessionManager.class.getSimpleName();

	/**
	 * The one shared instance, created lazily by getInstance and set back to null by clear().
	 */
	private static SprtNexusSessionManager sSprtNexusSessionManager;

	/**
	 * Milliseconds per second, used to scale every Handler delay in this class.
	 */
	public static final int ONE_SECOND_TIME = 1000;
	/**
	 * Code passed to the error callbacks when a reply lacks the expected fields, an exception is
	 * caught, or (in startChat and startSelfHelp) the network is down.
	 */
	private static int GENRIC_ERROR_CODE = 221133;
	/**
	 * Error code that startAssistedSession reports when there is no network, instead of the
	 * generic code.
	 */
	public static int NO_INTERNET_CONNECTION = 5000;

	/**
	 * Handler message codes; NETWORK_DISCONNECT and NO_HEARTBEAT_RECEIVED share one handling
	 * branch.
	 */
	private static final int SESSION_RECONNECT = 1000;
	private static final int TRY_RECONNECT_AGAIN = 1001;
	private static final int NETWORK_DISCONNECT = 1002;
    private static final int NO_HEARTBEAT_RECEIVED = 1003;
	/**
	 * Key under which WebSocketCallBack is registered with the communication manager; registering
	 * and unregistering must use the same key.
	 */
	private static final String CALL_BACK_ID = "NEXUS_SESSION_CALLBACK";

	/**
	 * Reply to the first-contact GET, or the copy restored from preferences by
	 * resumeConnectedSession; the extract* methods read their fields from it.
	 */
	private JSONObject mFirstContactResponse;
	private ISprtNexusSessionNotification mSessionNotification;
	private Context mContext = null;
	private String mConnectionCode = "";
	private sprtService mSprtService = null;
	/**
	 * Kept so that reconnectWebSocket can reopen the same URL without recomputing it.
	 */
	private String mWebsocketUrl;
	/**
	 * Kept so that reconnectWebSocket can register it again after onClose has unregistered it.
	 */
	private WebSocketCallBack mSessionWebSocketCallBack = null;
	/**
	 * Cleared by startWebSocketCommunication and set by clear() or setUserDisconnected(true);
	 * while it is true, disconnects and reconnect timers do not start new attempts.
	 */
	private boolean mUserClosedSession = false;
	/**
	 * When true, each websocket open sends the chat SUBSCRIBE and the SESSION_QUEUE command.
	 */
	private boolean mQueueSession;
	/**
	 * Counts scheduled reconnect tries; it is reset by SESSION_RECONNECT and after the 24 tries
	 * run out.
	 */
	private int mReconnectAttempt = 0;
	/**
	 * Set by onSessionClosedByAgent; once it is set, heartbeats stop rescheduling the timeout,
	 * messages are no longer forwarded, and closes do not trigger reconnects.
	 */
	private boolean mAgentClosedSession = false;
	private boolean mIsAttachementsEnable = false;

    /**
     * Set to Connected on any websocket message or on SESSION_RECONNECT, to Reconnecting by
     * handleNetworkReconnect, and to Disconnected on any disconnect; tryReconnectingAgain uses it
     * to tell a real reconnect from a stale open socket.
     */
    private WebSocketConnectionStates mCurrentConnectionState = WebSocketConnectionStates.Disconnected;

	private enum WebSocketConnectionStates {
		Connected,
		Reconnecting,
		Disconnected
	}
	/**
	 * Runs the delayed session messages on the Looper of the thread that creates this instance, so
	 * the timers and their handling stay on that one thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case SESSION_RECONNECT:
					// Resetting the counter gives a later drop the full 24 tries again.
					mReconnectAttempt = 0;
					mSessionNotification.onSessionReconnect();
					mCurrentConnectionState = WebSocketConnectionStates.Connected;
					break;
				case TRY_RECONNECT_AGAIN:
					tryReconnectingAgain();
					break;
                case NETWORK_DISCONNECT:
                case NO_HEARTBEAT_RECEIVED:
                    Log.d(LOGTAG, "Message received " + msg.what + " ..." + SprtNexusSessionManager.this);
                    // The heartbeat timeout and the network grace period end the same way: the
                    // session is marked Disconnected and a reconnect cycle begins.
                    mCurrentConnectionState = WebSocketConnectionStates.Disconnected;

                    // Reconnects only when the user has not closed the session and the service,
                    // its manager and a listener all exist; otherwise the message just leaves the
                    // state Disconnected.
                    if (!mUserClosedSession
                            && mSprtService != null && mSprtService.getCommunicationMgr() != null
                            && mSessionNotification != null) {

                        Log.d(LOGTAG, "Handle Network Disconnect");

                        if (mSessionNotification != null) {
                            mSessionNotification.onSessionDisconnect();
                        }
                        // The current connection is closed first; the TRY_RECONNECT_AGAIN step
                        // that performReconnect schedules then opens a new one through
                        // reconnectWebSocket when the manager reports it is not connected.
                        mSprtService.getCommunicationMgr().endCommunication();
                        performReconnect();
                    }
                    break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private SprtNexusSessionManager() {
		
	}

	/**
	 * After clear() the next call builds a new instance with default field values.
	 */
	public static SprtNexusSessionManager getInstance() {
		if (sSprtNexusSessionManager == null) {
			sSprtNexusSessionManager = new SprtNexusSessionManager();
		}
		return sSprtNexusSessionManager;
	}

	/**
	 * Ignored when there is no listener or a websocket is already open. The context must be a
	 * SprtMainActivity, because the service is taken from it. With a network the chain begins at
	 * makeFirstCall; without one, NO_INTERNET_CONNECTION and the no_internet text are reported at
	 * once.
	 */
	public void startAssistedSession(Context activityContext,
			ISprtNexusSessionNotification sessionCallBack, String connectionCode, boolean queueSession) {

		if (sessionCallBack == null || isWebsocketConnected()) {
			return;
		}

		mContext = activityContext;
		mSessionNotification = sessionCallBack;
		mConnectionCode = connectionCode;
		mQueueSession = queueSession;
		mSprtService = ((SprtMainActivity) activityContext).getConnectedService();
		if (Util.isConnectedToNetwork(mContext)) {
			makeFirstCall();
		} else {
			mSessionNotification.onLiveHelpError(NO_INTERNET_CONNECTION, mContext.getString(R.string.no_internet));
		}
	}

	/**
	 * Uses the session saved by makeCreateSessionCall, so it skips the first-contact GET and
	 * starts at the capability POST with the stored session_device_id. Missing session info and a
	 * missing network are both reported with the generic code; parse errors are only printed.
	 */
	public void startChat(Context activityContext, ISprtNexusSessionNotification sessionCallBack) {
		
		if (sessionCallBack == null) {
			return;
		}

		try {
			mContext = activityContext;
			mSessionNotification = sessionCallBack;
			mSprtService = ((SprtMainActivity) activityContext).getConnectedService();
			String sessionInfo = ESPrefs.getSessionInfo();
			if (!TextUtils.isEmpty(sessionInfo)) {
				JSONObject sessionJsonObject = new JSONObject(sessionInfo);
				if (Util.isConnectedToNetwork(mContext)) {
					sendDeviceCapability(sessionJsonObject.getString("session_device_id"));
				} else {
					mSessionNotification.onLiveHelpError(GENRIC_ERROR_CODE, mContext.getString(R.string.no_internet));
				}
			} else {
				mSessionNotification.onLiveHelpError(GENRIC_ERROR_CODE,
						mContext.getString(R.string.session_info_not_available));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the saved first-contact reply and goes straight to the websocket step, skipping all
	 * HTTP registration. A stored payload that does not parse throws a JSONException, which is
	 * printed, and nothing is started.
	 */
	public void resumeConnectedSession(Context activityContext, ISprtNexusSessionNotification sessionCallBack, boolean queueSession) {

		try {
			mContext = activityContext;
			mQueueSession = queueSession;
			mSessionNotification = sessionCallBack;
			mSprtService = ((SprtMainActivity) activityContext).getConnectedService();

			mFirstContactResponse = new JSONObject(ESPrefs.getFirstContactPayload());

			startWebSocketCommunication(mFirstContactResponse.getString("session_device_id"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the other start methods it does not fetch the service, since the self-help path needs
	 * only HTTP.
	 */
	public void startSelfHelp(Context activityContext,
			ISprtNexusSessionNotification sessionCallBack) {

		if (sessionCallBack == null) {
			return;
		}

		mContext = activityContext;
		mSessionNotification = sessionCallBack;
		if (Util.isConnectedToNetwork(mContext)) {
			makeCreateSessionCall();
		} else {
			mSessionNotification.onSelfHelpError(GENRIC_ERROR_CODE, mContext.getString(R.string.no_internet));
		}
	}

	public void generateConnectionCode(Context activityContext, ISprtNexusSessionNotification sessionCallBack) {

		if (sessionCallBack == null) {
			return;
		}
		mContext = activityContext;
		mSessionNotification = sessionCallBack;
		makeConnectionCodeCall();
	}

	public void wrapSession(Context activityContext, boolean resolved, ISprtNexusSessionNotification sessionCallBack) {

		if (sessionCallBack == null) {
			return;
		}
		mContext = activityContext;
		mSessionNotification = sessionCallBack;
		makeWrapSessionCall(resolved);
	}

    /**
     * Sends GET to the connect URL plus "/" plus the connection code, authorised with the JWT
     * token; a connect URL ending in /c and code 4711 gives the path /c/4711. A reply with "token"
     * is stored, unpacked, saved and followed by the capability POST; any other reply is reported
     * as a generic error with an empty message.
     */
    private void makeFirstCall() {
		try {
			IcommunicationCallBack firstContactCallBack = new IcommunicationCallBack() {

				@Override
				public void onOpen() {
				}

				@Override
				public void onMessage(String msg) {
					try {
						JSONObject responseData = new JSONObject(msg);
						if (responseData.has("token")) {
							mFirstContactResponse = responseData;
							extractDataFromFirstResponse();
							// Saved so that resumeConnectedSession and uploadAnnotationImage can
							// later read session_device_id from preferences.
							ESPrefs.saveFirstContactPayload(mFirstContactResponse.toString());
							sendDeviceCapability(mFirstContactResponse.getString("session_device_id"));
						} else {
							mSessionNotification.onLiveHelpError(GENRIC_ERROR_CODE, "");
						}
					} catch (Exception ex) {
						mSessionNotification.onLiveHelpError(GENRIC_ERROR_CODE, ex.getMessage());
					}
				}

				@Override
				public void onError(int errorCode, String error) {
					Log.d(LOGTAG, "onError Called");
					if (mSessionNotification != null) {
						mSessionNotification.onLiveHelpError(errorCode, error);
					}
				}

				@Override
				public void onClose(int code, String reason) {
				}

				@Override
				public void onNetworkReconnect() {
				}
			};

			sprtHttpClient httpClient = new sprtHttpClient();
			Handler handler = new Handler();
			String connectUrl = ESPrefs.getConnectUrl(mContext);
			sprtHttpClient.Request request = createHttpRequest(connectUrl + "/" + mConnectionCode, "", sprtHttpClient.GET, ESPrefs.getJWTToken(), sprtHttpClient.CONTENT_TYPE_APPLICATION_JSON);
			request.mUserAgent = getUserAgent();
			httpClient.sendDataAsynchronously(request, handler, firstContactCallBack);
		} catch (Exception e) {
		}
	}

	/**
	 * POSTs the device capabilities as JSON, authorised with the session token saved earlier by
	 * extractDataFromFirstResponse or makeCreateSessionCall. Only a reply whose "code" is the
	 * string 200 (compared ignoring case) moves on to sendDeviceInfo; any other reply, a parse
	 * failure or a transport error goes to onLiveHelpError.
	 */
	private void sendDeviceCapability(final String sessionDeviceId) {
		try {
			IcommunicationCallBack registerRequestCallBack = new IcommunicationCallBack() {

				@Override
				public void onOpen() {
				}

				@Override
				public void onMessage(String msg) {
					try {
						JSONObject responseData = new JSONObject(msg);
						if (responseData.has("code")
								&& responseData.getString("code").equalsIgnoreCase("200")) {
							sendDeviceInfo(sessionDeviceId);
						} else {
							mSessionNotification.onLiveHelpError(GENRIC_ERROR_CODE, "");
						}
					} catch (Exception ex) {
						mSessionNotification.onLiveHelpError(GENRIC_ERROR_CODE, ex.getMessage());
					}
				}

				@Override
				public void onError(int errorCode, String error) {
					mSessionNotification.onLiveHelpError(errorCode, error);
				}

				@Override
				public void onClose(int code, String reason) {
				}

                @Override
                public void onNetworkReconnect() {
                }
            };

			sprtHttpClient httpClient = new sprtHttpClient();
			Handler handler = new Handler();
			// A null context is passed, as it is for the device-info and websocket URL helpers.
			String serverUrlToConnect = ESPrefs.getDeviceCapabilityUrl(null, sessionDeviceId);
			String payload = DeviceDataUtil.getDeviceCapabilities(mContext).toString();
			sprtHttpClient.Request request = createHttpRequest(serverUrlToConnect, payload, sprtHttpClient.POST, ESPrefs.getJWTSessionToken(), sprtHttpClient.CONTENT_TYPE_APPLICATION_JSON);
			httpClient.sendDataAsynchronously(request, handler, registerRequestCallBack);
		} catch (Exception ex) {
			mSessionNotification.onLiveHelpError(GENRIC_ERROR_CODE, ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * PUTs the device information as JSON with the session token; as in the capability step, only
	 * a "code" of 200 leads on, here to opening the websocket for the same session_device_id.
	 */
	private void sendDeviceInfo(final String sessionDeviceId) {
		try {
			IcommunicationCallBack registerRequestCallBack = new IcommunicationCallBack() {

				@Override
				public void onOpen() {
				}

				@Override
				public void onMessage(String msg) {
					try {
						JSONObject responseData = new JSONObject(msg);
						if (responseData.has("code")
								&& responseData.getString("code").equalsIgnoreCase("200")) {
							startWebSocketCommunication(sessionDeviceId);
						} else {
							mSessionNotification.onLiveHelpError(GENRIC_ERROR_CODE, "");
						}
					} catch (Exception ex) {
						mSessionNotification.onLiveHelpError(GENRIC_ERROR_CODE, ex.getMessage());
						ex.printStackTrace();
					}
				}

				@Override
				public void onNetworkReconnect() {
				}

				@Override
				public void onError(int errorCode, String error) {
					mSessionNotification.onLiveHelpError(errorCode, error);
				}

				@Override
				public void onClose(int code, String reason) {
				}
			};

			sprtHttpClient httpClient = new sprtHttpClient();
			Handler handler = new Handler();
			String serverUrlToConnect = ESPrefs.getDeviceInfoUrl(null, sessionDeviceId);
			String payload = DeviceDataUtil.getDeviceInfo(mContext).toString();
			sprtHttpClient.Request request = createHttpRequest(serverUrlToConnect, payload, sprtHttpClient.PUT, ESPrefs.getJWTSessionToken(), sprtHttpClient.CONTENT_TYPE_APPLICATION_JSON);
			httpClient.sendDataAsynchronously(request, handler, registerRequestCallBack);
		} catch (Exception ex) {
			mSessionNotification.onLiveHelpError(GENRIC_ERROR_CODE, ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Opens or reuses the websocket for the session device. The user-closed flag is cleared first,
	 * so the disconnect and reconnect logic applies to this session. A new callback is registered
	 * before the connection starts, so onOpen reaches it.
	 */
	private void startWebSocketCommunication(String sessionDeviceId) {
		try {
			setUserDisconnected(false);

			mWebsocketUrl = ESPrefs.getWebsocketUrl(null, sessionDeviceId);

			// session call back
			mSessionWebSocketCallBack = new WebSocketCallBack();
			mSprtService.getCommunicationMgr().registerListnerToGetUpdate(CALL_BACK_ID, mSessionWebSocketCallBack);
			// Only a fresh connection triggers onOpen, which sends the queue command when
			// mQueueSession is set; on a connection that is already open, only the chat SUBSCRIBE
			// is sent.
			if (!mSprtService.getCommunicationMgr().isConnected()) {
				mSprtService.startCommunication(mWebsocketUrl,
						sprtCommunicationManager.broadcastRule.BROADCASTTOALL);
			} else {
				joinChatRoom();
			}
		} catch (Exception e) {
			mSessionNotification.onLiveHelpError(GENRIC_ERROR_CODE, e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * POSTs a form with the self-service context JSON, the installation id and the SDK info,
	 * authorised with the JWT token. A reply carrying session_id saves the session token, the
	 * derived URL and the session info, then calls onSessionCreated with the raw reply; a reply
	 * without session_id causes no callback at all.
	 */
	protected void makeCreateSessionCall() {
		try {

			IcommunicationCallBack requestCallBack = new IcommunicationCallBack() {

				@Override
				public void onOpen() {
				}

				@Override
				public void onMessage(String msg) {
					try {
						JSONObject jsonObject = new JSONObject(msg);
						if(jsonObject.has("session_id")){
                            try {
                                // The stored session is read before saveSessionInfo below
                                // overwrites it. Every new session's token is saved and its JWT
                                // read.
                                String existingInfo = ESPrefs.getSessionInfo();
                                ESPrefs.saveJWTSessionToken(jsonObject.getString("token"));
                                extractDataFromJWT(jsonObject.getString("token"));
                                // The cached connection code is cleared only when the server
                                // returns a different session. With a stored id A and a new id B,
                                // the code becomes "" and its TTL 0; if the new id is also A, both
                                // are kept.
                                if (!TextUtils.isEmpty(existingInfo)) {
                                    String savedSessionId = new JSONObject(existingInfo).getString("session_id");
                                    String currentSessionId = jsonObject.getString("session_id");

                                    if (!savedSessionId.equalsIgnoreCase(currentSessionId)) {
                                        ESPrefs.saveConnectionCode("");
                                        ESPrefs.saveConnectionCodeTTL(0);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ESPrefs.saveSessionInfo(msg);
                            mSessionNotification.onSessionCreated(msg);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						if (mSessionNotification != null) {
							mSessionNotification.onSelfHelpError(GENRIC_ERROR_CODE,
									mContext.getString(R.string.no_internet));
						}
					}
				}

				@Override
				public void onNetworkReconnect() {
				}

				@Override
				public void onError(int errorCode, String error) {
					if (mSessionNotification != null) {
						mSessionNotification.onSelfHelpError(errorCode,
								mContext.getString(R.string.no_internet));
					}
				}

				@Override
				public void onClose(int code, String reason) {
				}
			};

			sprtHttpClient httpClient = new sprtHttpClient();
			Handler handler = new Handler();
			String createSessionUrl = ESPrefs.getCreateSessionURL(mContext);

			JSONObject payloadJson = SelfServiceData.getInstance().toJson();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("context", payloadJson.toString()));
			params.add(new BasicNameValuePair("installationid", ESPrefs.getInstallationID()));
			params.add(new BasicNameValuePair("sdk_info", Util.getSDKInfo(mContext)));
			String payload = sprtHttpClient.buildRequestParams(params);
			sprtHttpClient.Request request = createHttpRequest(createSessionUrl, payload, sprtHttpClient.POST, ESPrefs.getJWTToken(), sprtHttpClient.CONTENT_TYPE_APPLICATION_X_WWW_FORM);

			httpClient.sendDataAsynchronously(request, handler, requestCallBack);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Saves the base URL that Util derives from the token; the company name is taken from it only
     * in assisted-help mode.
     */
    private void extractDataFromJWT(String jwtToken) throws JSONException {
        ESPrefs.saveConnectHostURL(Util.extractBaseURL(jwtToken));
        if (SprtMainActivity.getHelpMode() == SprtMainActivity.HelpMode.ASSISTED_HELP_MODE) {
            ESPrefs.saveCompanyName(Util.extractComapyName(jwtToken));
        }
    }

    /**
     * POSTs the stored session_id with "Resolved" or "Unresolved". Only an explicit "success":
     * false is reported to the listener; success and replies without the field cause no callback.
     * Parse and transport errors are reported with the no_internet text.
     */
    protected void makeWrapSessionCall(final boolean resolved) {
		try {

			IcommunicationCallBack requestCallBack = new IcommunicationCallBack() {

				@Override
				public void onOpen() {
				}

				@Override
				public void onMessage(String msg) {
					try {
						JSONObject jsonObject = new JSONObject(msg);
						if (jsonObject.has("success")) {
							boolean success = jsonObject.getBoolean("success");
							if (success == false) {
								mSessionNotification.onSelfHelpError(GENRIC_ERROR_CODE,
										mContext.getString(R.string.wrap_session_server_error));
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						if (mSessionNotification != null) {
							mSessionNotification.onSelfHelpError(GENRIC_ERROR_CODE,
									mContext.getString(R.string.no_internet));
						}
					}
				}

				@Override
				public void onNetworkReconnect() {
				}

				@Override
				public void onError(int errorCode, String error) {
					if (mSessionNotification != null) {
						mSessionNotification.onSelfHelpError(errorCode,
								mContext.getString(R.string.no_internet));
					}
				}

				@Override
				public void onClose(int code, String reason) {
				}
			};

			// Needs session info saved by makeCreateSessionCall; without it the parse fails, the
			// exception is printed and no request is sent.
			String info = ESPrefs.getSessionInfo();
			JSONObject sessionInfo = new JSONObject(info);
			sprtHttpClient httpClient = new sprtHttpClient();
			Handler handler = new Handler();
			String createSessionUrl = ESPrefs.getWrapSessionURL(mContext);

			SelfServiceData.getInstance().toJson();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("sessionId", sessionInfo.getString("session_id")));
			params.add(new BasicNameValuePair("resolution",
					resolved ? "Resolved" : "Unresolved"));
			String payload = sprtHttpClient.buildRequestParams(params);
			sprtHttpClient.Request request = createHttpRequest(createSessionUrl, payload, sprtHttpClient.POST, ESPrefs.getJWTToken(), sprtHttpClient.CONTENT_TYPE_APPLICATION_X_WWW_FORM);

			httpClient.sendDataAsynchronously(request, handler, requestCallBack);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * POSTs the stored session_id and session_device_id to request a connection code. The reply
	 * must contain ttl, connectionCode, companyName and isWorkingHours; if any is missing, getX
	 * throws and onLiveHelpError receives the exception message. On success the code is reported
	 * before either onNotWorkingHours or onChatCallAvailable.
	 */
	protected void makeConnectionCodeCall() {
		try {
			long ttl = ESPrefs.getConnectionCodeTTL();
			String connectionCode = ESPrefs.getConnectionCode();

			IcommunicationCallBack requestCallBack = new IcommunicationCallBack() {

				@Override
				public void onOpen() {
				}

				@Override
				public void onMessage(String msg) {
					try {
						JSONObject responseData = new JSONObject(msg);
						long ttl = responseData.getLong("ttl");
						String connectionCode = responseData.getString("connectionCode");

						// The TTL and the code are saved so that makeCreateSessionCall can clear
						// them when the session changes.
						ESPrefs.saveConnectionCodeTTL(ttl);
						ESPrefs.saveConnectionCode(connectionCode);
						ESPrefs.saveCompanyName(responseData.getString("companyName"));
						boolean bIsWorkingHours = responseData.getBoolean("isWorkingHours");

						mSessionNotification.onConnectionCodeAvailable(connectionCode);

						if (!bIsWorkingHours) {
							mSessionNotification.onNotWorkingHours();
						} else {
							mSessionNotification.onChatCallAvailable();
						}

					} catch (Exception ex) {
						ex.printStackTrace();
						if (mSessionNotification != null) {
							mSessionNotification.onLiveHelpError(GENRIC_ERROR_CODE,
									ex.getMessage());
						}
					}
				}

				@Override
				public void onError(int errorCode, String error) {
					if (mSessionNotification != null) {
						mSessionNotification.onLiveHelpError(errorCode, error);
					}
				}

				@Override
				public void onClose(int code, String reason) {
				}

                @Override
                public void onNetworkReconnect() {
                }
            };

			String info = ESPrefs.getSessionInfo();
			JSONObject sessionInfo = new JSONObject(info);
			sprtHttpClient httpClient = new sprtHttpClient();
			Handler handler = new Handler();
			String connectUrl = ESPrefs.getConnectionCodeURL(mContext);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("session_id", sessionInfo.getString("session_id")));
			params.add(new BasicNameValuePair("session_device_id", sessionInfo.getString("session_device_id")));
			String payload = sprtHttpClient.buildRequestParams(params);
			sprtHttpClient.Request request = createHttpRequest(connectUrl, payload, sprtHttpClient.POST, ESPrefs.getJWTToken(), sprtHttpClient.CONTENT_TYPE_APPLICATION_X_WWW_FORM);
			httpClient.sendDataAsynchronously(request, handler, requestCallBack);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Sends the same session form to the hours-of-operation URL and reports only isWorkingHours.
	 * It sets neither the context nor the listener, so an earlier call must have set both.
	 */
	public void checkChatCallAvailability() {
		try {
			long ttl = ESPrefs.getConnectionCodeTTL();
			String connectionCode = ESPrefs.getConnectionCode();

			IcommunicationCallBack requestCallBack = new IcommunicationCallBack() {

				@Override
				public void onOpen() {
				}

				@Override
				public void onMessage(String msg) {
					try {
						JSONObject responseData = new JSONObject(msg);
						boolean bIsWorkingHours = responseData.getBoolean("isWorkingHours");
						if (bIsWorkingHours) {
							mSessionNotification.onChatCallAvailable();
						} else {
							mSessionNotification.onNotWorkingHours();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						if (mSessionNotification != null) {
							mSessionNotification.onLiveHelpError(GENRIC_ERROR_CODE,
									ex.getMessage());
						}
					}
				}

				@Override
				public void onError(int errorCode, String error) {
					mSessionNotification.onLiveHelpError(errorCode, error);
				}

				@Override
				public void onClose(int code, String reason) {
				}

				@Override
				public void onNetworkReconnect() {
				}
			};

			String info = ESPrefs.getSessionInfo();
			JSONObject sessionInfo = new JSONObject(info);
			sprtHttpClient httpClient = new sprtHttpClient();
			Handler handler = new Handler();
			String connectUrl = ESPrefs.getHoursOfOperationURL(mContext);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("session_id", sessionInfo
					.getString("session_id")));
			params.add(new BasicNameValuePair("session_device_id", sessionInfo
					.getString("session_device_id")));
			String payload = sprtHttpClient.buildRequestParams(params);

			sprtHttpClient.Request request = createHttpRequest(connectUrl, payload, sprtHttpClient.POST, ESPrefs.getJWTToken(), sprtHttpClient.CONTENT_TYPE_APPLICATION_X_WWW_FORM);
			httpClient.sendDataAsynchronously(request, handler, requestCallBack);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Every request built here carries the cached user agent, so mContext must be set before the
	 * first call that has to compute it.
	 */
	private sprtHttpClient.Request createHttpRequest(String url, String payload, String method, String authToken, String contentType) {
		sprtHttpClient.Request request = new sprtHttpClient.Request();
		request.m_Url = url;
		request.m_Payload = payload;
		request.m_Methode = method;
		request.m_Token = authToken;
		request.m_ContentType = contentType;
		request.mUserAgent = getUserAgent();
		return request;
	}

	/**
	 * Parses the given session JSON, removes guided_paths and token, and adds source and event.
	 * For example {"session_id":"s1","token":"t","guided_paths":[]} with event "opened" is sent as
	 * {"session_id":"s1","source":"SelfService","event":"opened"}. Replies and errors are only
	 * logged.
	 */
	public void sendSelfHelpLogEvent(String event, String sessionInfo) {
		try {
			JSONObject jsonObject = new JSONObject(sessionInfo);
			jsonObject.remove("guided_paths");
			jsonObject.remove("token");
			jsonObject.put("source", "SelfService");
			jsonObject.put("event", event);
			sprtHttpClient.Request request = createHttpRequest(ESPrefs.getSelfServiceLogEventURL(mContext), jsonObject.toString(), sprtHttpClient.POST, ESPrefs.getJWTToken(), sprtHttpClient.CONTENT_TYPE_APPLICATION_JSON);
			sprtHttpClient httpClient = new sprtHttpClient();
			httpClient.sendDataAsynchronously(request, new Handler(), new IcommunicationCallBack() {

				@Override
				public void onOpen() {
				}

				@Override
				public void onMessage(String msg) {
					Log.d(LOGTAG, msg);


				}

				@Override
				public void onError(int errorCode, String errorMsg) {
					Log.d(LOGTAG, errorMsg);
				}

				@Override
				public void onClose(int code, String reason) {
					Log.d(LOGTAG, reason);
				}

                @Override
                public void onNetworkReconnect() {
                }
            });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The state always becomes Disconnected; the listener is told and reconnecting starts only
	 * when neither the user nor the agent has closed the session.
	 */
	private void onSessionDisconnect() {

	    mCurrentConnectionState = WebSocketConnectionStates.Disconnected;
		if (!mUserClosedSession && !mAgentClosedSession && mSessionNotification != null) {
			mSessionNotification.onSessionDisconnect();
			performReconnect();
		}
	}

	private boolean isWebsocketConnected() {
		return (mSprtService != null && mSprtService.getCommunicationMgr() != null && mSprtService
				.getCommunicationMgr().isConnected());
	}

	public JSONObject getFirstContactResponse() {
		return mFirstContactResponse;
	}

	/**
	 * The message is dropped without notice when no service or manager is available.
	 */
	public void sendWebSocketMessage(String msg) {
		if (mSprtService != null && mSprtService.getCommunicationMgr() != null) {
			mSprtService.getCommunicationMgr().sendMessage(msg);
		}
	}

	/**
	 * Each "kong" heartbeat pushes the single NO_HEARTBEAT_RECEIVED message 45 seconds into the
	 * future; removing it first keeps only one pending. If 45 seconds pass with no heartbeat, the
	 * Handler treats the session as disconnected. Once the session is closed, the pending timeout
	 * is only cancelled.
	 */
	private void receivedKong() {

	    if (!mAgentClosedSession && !mUserClosedSession) {
            mHandler.removeMessages(NO_HEARTBEAT_RECEIVED);
            Log.d(LOGTAG, "removed msg NO_HEARTBEAT_RECEIVED ..." + this);
            mHandler.sendEmptyMessageDelayed(NO_HEARTBEAT_RECEIVED, 45 * ONE_SECOND_TIME);
        } else {
            Log.d(LOGTAG, "Session already closed by agent --- remove msg NO_HEARTBEAT_RECEIVED");
            mHandler.removeMessages(NO_HEARTBEAT_RECEIVED);
        }
	}

	/**
	 * Asks the server to queue the session for the skill given in the string resource; the message
	 * is skipped when no service is available.
	 */
	private void sendSessionQueueCommand() {
		try {
			JSONObject commndObject = new JSONObject();
			commndObject.put("type","SESSION_QUEUE");
			commndObject.put("skill", mContext.getString(R.string.skill));
			JSONObject msgToServer = new JSONObject();
			msgToServer.put("cmdRequest", commndObject);
			msgToServer.put("nexusHeader", Util.generateHeader(mContext, -1));

			if (mSprtService != null && mSprtService.getCommunicationMgr() != null) {
				mSprtService.getCommunicationMgr().sendMessage(msgToServer.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onSessionClosedByAgent() {
	    mAgentClosedSession = true;
    }
	/**
	 * Sends GET to the given URL without an auth token and only logs the reply. It stores the
	 * context so that getUserAgent has one.
	 */
	public void callTabToConnactURL(Context context, String url) {
		mContext=context;
		try {

			IcommunicationCallBack callback = new IcommunicationCallBack() {

				@Override
				public void onOpen() {
				}

				@Override
				public void onMessage(String msg) {
					Log.d(LOGTAG, msg);
				}

				@Override
				public void onError(int errorCode, String error) {
					Log.d(LOGTAG, "onError Called");
				}

				@Override
				public void onClose(int code, String reason) {
				}

                @Override
                public void onNetworkReconnect() {
                }
            };
			sprtHttpClient httpClient = new sprtHttpClient();
			Handler handler = new Handler();
			sprtHttpClient.Request request = createHttpRequest(url, "", sprtHttpClient.GET, null, sprtHttpClient.CONTENT_TYPE_APPLICATION_JSON);
			request.mUserAgent = getUserAgent();
			httpClient.sendDataAsynchronously(request, handler, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Answers a consent prompt over the websocket; the id field is added only when commandId is
	 * non-empty.
	 */
	public void sendEULAUserConsent(String commandName, boolean userConsent, String commandId) {
		JSONObject liveFeedStateJSON = new JSONObject();
		try {
			JSONObject commandResponse = new JSONObject();
			commandResponse.put("type", "GENERIC_CONSENT_RESPONSE");
			commandResponse.put("command_name", commandName);
			commandResponse.put("userAccepted", userConsent);
			if (!TextUtils.isEmpty(commandId)) {
				commandResponse.put("id", commandId);
			}
			liveFeedStateJSON.put("cmdResponse", commandResponse);
			liveFeedStateJSON.put("nexusHeader", Util.generateHeader(mContext, -1));
			sendWebSocketMessage(liveFeedStateJSON.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * The friendly name is the OS release, then the manufacturer and model; release 13,
     * manufacturer Maker and model X1 give "13, Maker X1".
     */
    public void sendLiveFeedUserConsent(boolean userConsent) {
        JSONObject liveFeedStateJSON = new JSONObject();
        try {
            JSONObject commandResponse = new JSONObject();
            commandResponse.put("type", "NEX_CAM");
            commandResponse.put("state", "ON");
            commandResponse.put("userAccepted", userConsent);
            commandResponse.put("deviceFriendlyName", Build.VERSION.RELEASE
                    + ", " + Build.MANUFACTURER + " " + Build.MODEL);
			liveFeedStateJSON.put("cmdResponse", commandResponse);
			liveFeedStateJSON.put("nexusHeader", Util.generateHeader(mContext, -1));
			sendWebSocketMessage(liveFeedStateJSON.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Adds "type" to the caller's own object before wrapping it, so the caller sees that change.
     */
    public void sendFileUploadResponse(JSONObject commandResponse) {
        JSONObject liveFeedStateJSON = new JSONObject();
        try {
			commandResponse.put("type", "UPLOAD_FILE");
            liveFeedStateJSON.put("cmdResponse", commandResponse);
            liveFeedStateJSON.put("nexusHeader", Util.generateHeader(mContext, -1));

            sendWebSocketMessage(liveFeedStateJSON.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendLiveFeedStopMsg(String finishEvent, String finishStatus, boolean isDeviceInactivityStopped) {
		JSONObject liveFeedStateJSON = new JSONObject();
		try {
			JSONObject commandResponse = new JSONObject();
			commandResponse.put("type", "NEX_CAM");
			commandResponse.put("state", "OFF");
            // deviceInactive is sent only when it is true and left out otherwise.
            if (isDeviceInactivityStopped)
                commandResponse.put("deviceInactive", true);

			liveFeedStateJSON.put("cmdResponse", commandResponse);
			liveFeedStateJSON.put("nexusHeader", Util.generateHeader(mContext, -1));
			sendWebSocketMessage(liveFeedStateJSON.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(LOGTAG, "Exceprion in sendLiveFeedStopMsg : " + e.getMessage());
		}
	}

    /**
     * Wraps the text as a chat message with SYSTEM as both sender fields, using Util's chat
     * format.
     */
    public void sendLogServerMsg(String msg) {
        String chatJston = Util.createChatMessageJson(mContext, msg, "SYSTEM", "SYSTEM", "").toString();
        Log.d(LOGTAG, "sendLogServerMsg: " + chatJston);
		sendWebSocketMessage(chatJston);
    }

	/**
	 * Sends a bare activity log with the event and the device name, without the header the command
	 * messages carry.
	 */
	public void sendActivityLogForLiveFeed(String event) {
		try {
			JSONObject logMessageJSON = new JSONObject();
			logMessageJSON.put("activity", 32);
			logMessageJSON.put("event", event);
			JSONObject payLoad = new JSONObject();
			payLoad.put("platform", "Android");
			payLoad.put("device_name", Build.MANUFACTURER + " "
					+ Build.MODEL);
			logMessageJSON.put("payload", payLoad);
			sendWebSocketMessage(logMessageJSON.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void handleNetworkDisconnect() {

		// Treat the session as disconnected unless the network returns within 10 seconds

		if ((mSprtService != null && mSprtService.getCommunicationMgr() != null)
				&& (mSprtService.getCommunicationMgr().isConnected())) {
			// Only a connection that is currently open gets the grace timer;
			// handleNetworkReconnect removes the message if the network returns in time.
			mHandler.sendEmptyMessageDelayed(NETWORK_DISCONNECT,
					10 * ONE_SECOND_TIME);
		}
	}

    /**
     * When the network returns within the grace period, the pending NETWORK_DISCONNECT is removed
     * and the session is not disturbed. When no message is pending, the state is set to
     * Reconnecting. For example, a drop at 0 s and a return at 4 s cancels the message; a return
     * at 12 s comes after it has already fired and started the reconnect cycle.
     */
    public void handleNetworkReconnect() {
        if (!mHandler.hasMessages(NETWORK_DISCONNECT)) {

            Log.d(LOGTAG, "handleNetworkReconnect()   No Message NETWORK_DISCONNECT");
            mCurrentConnectionState = WebSocketConnectionStates.Reconnecting;
        } else {
            Log.d(LOGTAG, "handleNetworkReconnect()   hasMessage NETWORK_DISCONNECT");
            mHandler.removeMessages(NETWORK_DISCONNECT);
        }
    }
        /**
         * The counter is compared before it is incremented, so calls made while it is 0 to 23 each
         * schedule a try 5 seconds later: 24 tries, about two minutes. On the call made at 24 the
         * attempts stop: the connection is ended, the callback unregistered, the listener told,
         * the service re-initialised and the counter reset to 0.
         */
        private void performReconnect () {
			Log.d(LOGTAG, "performReconnect()");
			if (mReconnectAttempt++ < 24) {
				// Try to reconnect websocket
				Log.d(LOGTAG, "performReconnect() in mReconnectAttempt = "+mReconnectAttempt);
				mHandler.sendEmptyMessageDelayed(TRY_RECONNECT_AGAIN, 5 * ONE_SECOND_TIME);
			} else {
				// show session disconnected case
				endCommunication();
				mSprtService.getCommunicationMgr().unRegisterListenerToGetUpdate(CALL_BACK_ID);
				if (mSessionNotification != null) {
					mSessionNotification.onReconnectAttemptFailed();
				}
				mSprtService.reInit();

				mReconnectAttempt = 0;
			}
		}

	/**
	 * Does nothing after the user has closed the session. With a network: a closed socket is
	 * reopened, and an open socket whose state is not yet Connected counts as another failed try.
	 * Without a network, another try is scheduled. An open socket already in the Connected state
	 * ends the cycle.
	 */
	private void tryReconnectingAgain() {
		if (!mUserClosedSession) {

			if (Util.isConnectedToNetwork(mContext)) {
				Log.d(LOGTAG, "sprtChatActivity Connected to internet");
				if (!mSprtService.getCommunicationMgr().isConnected()) {
					// Again try Reconnecting.
					reconnectWebSocket();
				} else if ((mCurrentConnectionState != WebSocketConnectionStates.Connected)) {
					performReconnect();
				}
			} else {
				Log.d(LOGTAG, "sprtChatActivity Not connected to internet");
				performReconnect();
			}
		}
	}

	private void reconnectWebSocket() {
		try {
			// onClose unregisters the callback, so it has to be registered again before the
			// connection restarts.
			mSprtService.getCommunicationMgr().registerListnerToGetUpdate(CALL_BACK_ID, mSessionWebSocketCallBack);
			mSprtService.startCommunication(mWebsocketUrl, sprtCommunicationManager.broadcastRule.BROADCASTTOALL);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The connection is checked right after startCommunication. If it is not open, the attempt
		// is counted and another is scheduled; if it is open, SESSION_RECONNECT resets the counter
		// and notifies the listener two seconds later.
		if (!mSprtService.getCommunicationMgr().isConnected()) {
			performReconnect();
		} else {
			// Report the session as reconnected after two seconds
			mHandler.sendEmptyMessageDelayed(SESSION_RECONNECT, 2 * ONE_SECOND_TIME);
		}
	}

	/**
	 * Subscribes to the "chat" channel; this is called when the socket opens in queue mode and
	 * when an already open socket is reused.
	 */
	public void joinChatRoom() {
		try {
			Log.d(LOGTAG, "Join Chat room");
			JSONObject joinChatRoom = new JSONObject();
			JSONObject command = new JSONObject();
			command.put("type", "SUBSCRIBE");
			command.put("channel", "chat");
			joinChatRoom.put("nexusHeader", Util.generateHeader(mContext, -1));
			joinChatRoom.put("cmdRequest", command);
			sendWebSocketMessage(joinChatRoom.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Receives the session's websocket events from the communication manager and feeds them into
	 * the heartbeat, disconnect and reconnect handling above.
	 */
	class WebSocketCallBack implements IcommunicationCallBack {

		/**
		 * onSessionStart is always called; in queue mode the chat subscription is sent before the
		 * queue command.
		 */
		public void onOpen() {
			mSessionNotification.onSessionStart();
			if (mQueueSession) {
				joinChatRoom();
				sendSessionQueueCommand();
			}
		}

		public void onMessage(String msg) {
			// Any incoming message counts as proof of a live connection; tryReconnectingAgain
			// relies on this state.
			mCurrentConnectionState = WebSocketConnectionStates.Connected;
			if ("kong".equalsIgnoreCase(msg)) {
				// Heartbeat received; restart the no-heartbeat timeout
				receivedKong();
			}

			// Heartbeat messages are forwarded to the listener like any other message, unless the
			// agent has closed the session.
			if (!mAgentClosedSession) {
				mSessionNotification.onSessionMessage(msg);
			}
		}

		public void onClose(int errorCode, String errorMessage) {
			onSessionDisconnect();
			// Unregistered after the disconnect handling; reconnectWebSocket registers the
			// callback again.
			mSprtService.getCommunicationMgr().unRegisterListenerToGetUpdate(CALL_BACK_ID);
		}

		public void onError(int errorCode, String errorMessage) {
			// A no-internet error gets the 10-second grace period, while any other error is
			// treated as an immediate disconnect.
			if (errorCode != sprtService.NO_INTERNET_CONNECTION) {
				onSessionDisconnect();
			} else {
				handleNetworkDisconnect();
			}
		}

		public void onNetworkReconnect() {
			handleNetworkReconnect();
		}
	}

	/**
	 * Order matters: the session token and derived URL are saved first, then the websocket, video
	 * and relay data. A missing attachment_active throws, so the optional restricted_agent and
	 * seesupport_without_remote_control flags after it are skipped. The three extract helpers
	 * catch their own errors, so the earlier saves still happen.
	 */
	private void extractDataFromFirstResponse() {
		try {
			ESPrefs.saveJWTSessionToken(mFirstContactResponse.getString("token"));
			extractDataFromJWT(mFirstContactResponse.getString("token"));
			extractWebsocketData();
			extractOpenTokData();
			extractRelayData();
			mIsAttachementsEnable = mFirstContactResponse.getBoolean("attachment_active");
			if(mFirstContactResponse.has("restricted_agent")){
				boolean onlySeeSupport = mFirstContactResponse.getBoolean("restricted_agent");
				ESPrefs.saveOnlySeeSupport(onlySeeSupport);
			}

			if(mFirstContactResponse.has("seesupport_without_remote_control")){
				boolean seeSupportWithoutRemote = mFirstContactResponse.getBoolean("seesupport_without_remote_control");
				ESPrefs.saveSeeSupportWithoutRemote(seeSupportWithoutRemote);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the websocket URL and the connect payload for the session device. If session_device_id
	 * is missing, the first getString throws before anything is added, and "{}" is saved.
	 */
	private void extractWebsocketData() {
		JSONObject webSocktConctnData = new JSONObject();
		try {
			JSONObject obj = new JSONObject();
			obj.put("sess_dev_id", mFirstContactResponse.getString("session_device_id"));
			obj.put("os", "Android");
			obj.put("deviceFriendlyName",Build.MANUFACTURER + " " + Build.MODEL);
			obj.put("deviceCapabilities", DeviceDataUtil.getDeviceCapabilities(mContext));
			webSocktConctnData.put("webSocketUrl", ESPrefs.getWebsocketUrl(null, mFirstContactResponse.getString("session_device_id")));
			webSocktConctnData.put("webSocktConctnPayload", obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ESPrefs.saveWebsocketPayload(webSocktConctnData.toString());
	}

	/**
	 * Every field is read before any is stored, so a single missing key leaves relayData empty and
	 * "{}" is saved. The "token" entry holds the session_id.
	 */
	private void extractRelayData() {
		JSONObject relayData = new JSONObject();
		try {
			String relayConfigData = mFirstContactResponse.getString("relay_config");
			String unqeConctnId = mFirstContactResponse.getString("unique_connection_id");
			String sessionId = mFirstContactResponse.getString("session_id");
			String symtryKey = mFirstContactResponse.getString("symmetric_key");

			relayData.put("relayconfig", relayConfigData);
			relayData.put("token", sessionId);
			relayData.put("uniqueConnId", unqeConctnId);
			relayData.put("key", symtryKey);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ESPrefs.saveRelayData(relayData.toString());
	}

	/**
	 * As with the relay data, all the opentok_* values and the inactive time are read before any
	 * is stored, so a missing key produces "{}". The result goes, only when the camera library is
	 * present, to its static saveOpentTokData(Context, String) through reflection; a null receiver
	 * is passed because the method is static, and reflection failures are printed.
	 */
	private void extractOpenTokData() {
		JSONObject openTokData = new JSONObject();
		try {
			String openTokApiKey = mFirstContactResponse.getString("opentok_api_key");
			String openTokSession = mFirstContactResponse.getString("opentok_session_id");
			String openTokToken = mFirstContactResponse.getString("opentok_token");
			double openTokTokenTTL = mFirstContactResponse.getDouble("opentok_token_ttl");
			double openTokInactiveTime = mFirstContactResponse.getDouble("support_cam_default_inactive_time");

			openTokData.put("opentokapikey", openTokApiKey);
			openTokData.put("opentoksession", openTokSession);
			openTokData.put("opentoktoken", openTokToken);
			openTokData.put("opentoktokenttl", openTokTokenTTL);
			openTokData.put("opentokinactivetimeout", openTokInactiveTime);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(SprtCameraHandler.isSeeSupportLibraryIntegrated()) {
			try {
				final Class<?> c = Class.forName("sprt.see.support.PreferenceHelper");
				final Method method = c.getMethod("saveOpentTokData", Context.class, String.class);
				method.invoke(null, mContext, openTokData.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing when no service has been fetched yet.
	 */
	public void runCommands(final String jsonCmd,
			final taskLaunchData.taskRunMode taskRunmode, final JSONObject taskInputData,
			final ItaskCallBack taskCallBack) {
		if (mSprtService != null) {
			mSprtService.runCommands(jsonCmd, taskRunmode, taskInputData, taskCallBack);
		}
	}

	public void endCommunication() {
		if (mSprtService != null && mSprtService.getCommunicationMgr() != null) {
			mSprtService.getCommunicationMgr().endCommunication();
		}
	}

	/**
	 * true stops the disconnect and reconnect handling from starting new attempts;
	 * startWebSocketCommunication sets it back to false.
	 */
	public void setUserDisconnected(boolean isDisconnect) {
		mUserClosedSession = isDisconnect;
	}

	public boolean isUserDisconnected() {
		return mUserClosedSession;
	}

	/**
	 * The user agent is computed from mContext only when none is stored; after that, the stored
	 * value is returned.
	 */
	public String getUserAgent() {
	    String userAgent = ESPrefs.getUserAgent();
        if (userAgent == null) {
            userAgent = UiUtil.getUserAgent(mContext);
            ESPrefs.saveUserAgent(userAgent);
        }
        return userAgent;

	}

	/**
	 * Removes every pending heartbeat, grace and reconnect message, and marks the session
	 * user-closed so the remaining callbacks do not reconnect. getInstance returns a new instance
	 * afterwards.
	 */
	public void clear() {
		Log.d(LOGTAG, "Clear SprtNexusSessionManager");
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		mSessionWebSocketCallBack = null;
		mSessionNotification = null;
		mUserClosedSession = true;
		sSprtNexusSessionManager = null;
	}

	/**
	 * Skips the upload when the file cannot be opened. The size comes from available() on the
	 * freshly opened stream. A path ending in .jpeg or .jpg, in lower case only, gives "jpeg"; any
	 * other gives "png", so path shot.jpg with name "a" uploads as "a.jpeg". A JSON error is
	 * printed, and the task still runs with whatever fields were set.
	 */
	public void uploadAnnotationImage(Activity activity, String annotationImagePath, String imageName) {

		File f = new File(annotationImagePath);
        int size;
        try {
            FileInputStream fis = new FileInputStream(f);
            size = fis.available();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String fileExtension = "png";

        if (annotationImagePath.endsWith(".jpeg") || annotationImagePath.endsWith(".jpg")) {
            fileExtension = "jpeg";
        }


		sprtService boundService = ((SprtMainActivity) activity).getConnectedService();
		if (boundService != null) {
			JSONObject messageObject = new JSONObject();
			try {
				messageObject.put("image_name", imageName+"."+fileExtension);
				messageObject.put("file", f);
				messageObject.put("file_extension", fileExtension);
				messageObject.put("file_quality", 100);
				messageObject.put("delete_file", true);
				messageObject.put("mime_type", "image");
                messageObject.put("size", size);
                messageObject.put("userAgent", UiUtil.getUserAgent(activity));
                messageObject.put("token", ESPrefs.getJWTSessionToken());

                String firstContactData = ESPrefs.getFirstContactPayload();
                // The target device id comes from the saved first-contact payload, so an assisted
                // session must have been started before this.
                String agentDeviceID = new JSONObject(firstContactData).getString("session_device_id");

                String annotationImageUploadUrl = ESPrefs.getAnnotationImageUploadUrl(activity, agentDeviceID);
                messageObject.put("url", annotationImageUploadUrl);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// MULTI_INSTANCE lets several uploads run as separate tasks.
			boundService.runCommands("imageUpload",
					taskLaunchData.taskRunMode.MULTI_INSTANCE, messageObject, getAnnotationImageUploadListener());
		}
	}
	/**
	 * The result is only logged; nothing is reported to the session listener.
	 */
	private ItaskCallBack getAnnotationImageUploadListener() {
		ItaskCallBack callBack = new ItaskCallBack() {

			@Override
			public void getTaskResult(taskData data) {
				if (data.result) {
					Log.d(LOGTAG, "High resolution image upload success");
				} else {
					Log.d(LOGTAG, "High resolution image upload failed");
				}
			}
		};
		return callBack;
	}

	/**
	 * Taken from attachment_active in the first-contact reply, and false until that reply has been
	 * parsed.
	 */
	public boolean isAttachementsEnable() {
		return mIsAttachementsEnable;
	}
}
