/*
 * Keeps one shared session record in step with a server by polling its "syncCall" endpoint on a
 * Handler. startSessionSync posts the syncSession Runnable. Each run sends the local Session flags
 * and, on a live 200 reply, copies the server's flags into the IsSession* fields and reschedules
 * itself after SyncInterval milliseconds. Polling ends when StopSync is set, when the session has
 * no id or is hung up, when there is no internet access, when the server reports the session dead,
 * or after three failures in a row.
 */
package com.zaltania.ttandroid.global;

import android.content.Context;
import android.os.Handler;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.zaltania.ttandroid.classes.Match;
import com.zaltania.ttandroid.classes.Session;

public class SessionManager {
    private static SessionManager sessionManager;
    public Context Context;
    public Session Session;
    public Match Match;

    private Handler SyncHandler;
    /**
     * Counts failed syncs since the last live 200 reply; reaching 3 hangs up the session.
     */
    public Integer FailureCount;
    public long SyncInterval;
    /**
     * When true, the next scheduled run returns without posting again; only startSessionSync sets
     * it back to false.
     */
    public Boolean StopSync;

    /**
     * Builds the singleton on first use with a 1000 ms interval, zero failures, an empty Session
     * and a Handler bound to the calling thread's Looper. Every call replaces Context with the one
     * passed in, so later requests and logs use the most recent caller's Context.
     */
    public static synchronized SessionManager sharedInstance(Context context){

        if(sessionManager == null){

            sessionManager = new SessionManager();
            sessionManager.SyncInterval = 1000; //1 second
            sessionManager.FailureCount = 0;
            sessionManager.Session = new Session();
            sessionManager.SyncHandler = new Handler();
        }

        sessionManager.Context = context;

        return sessionManager;

    }

    public void startSessionSync(){
        this.StopSync = false;
        // Posting rather than calling run() makes the first sync happen on the Handler's thread,
        // like every later one.
        this.SyncHandler.post(this.syncSession);
    }

    public void stopSessionSync(){
        // Pending callbacks are not removed. A request already in flight still completes and may
        // post again, but that next run sees the flag and returns.
        this.StopSync = true;
    }

    /**
     * Posts one extra run without clearing StopSync or FailureCount, so it does nothing once sync
     * has been stopped.
     */
    public void syncSession() {
        this.SyncHandler.post(this.syncSession);
    }

    public void resetSession(){
        this.Session = new Session();
    }

    Runnable syncSession = new Runnable() {

        @Override
        public void run() {

            if(StopSync){
                return;
            }

            // Nothing to sync, and nothing is posted again, so the loop stays ended until
            // startSessionSync is called.
            if(Session.IsSessionHangup == true || Session.SessionId == null){
                return;
            }

            // Being offline ends the session at once instead of counting as a retryable failure.
            if(HelperMethods.hasInternetAccess(Context) == false){
                Session.IsSessionHangup = true;
                StopSync = true;
                return;
            }

            // The request carries the local Is* flags, while the reply is written to the separate
            // IsSession* fields, so the server's view never overwrites what this client reports.
            JsonObject params = new JsonObject();
            params.addProperty("sessionId", Session.SessionId);
            params.addProperty("isReady", Session.IsReady);
            params.addProperty("isConnected", Session.IsConnected);
            params.addProperty("isHold", Session.IsHold);
            params.addProperty("isHangup", Session.IsHangup);
            params.addProperty("isExchange", Session.IsExchange);

            LogManager.sharedInstance(Context).logDebug("started sync: " + params.toString());

            Ion.with(Context)
                    .load(HelperMethods.API_BASE(Context) + "syncCall")
                    .setHeader("Cookie", HelperMethods.loadCookies(Context))
                    .setTimeout(Constants.NETWORK_TIMEOUT)
                    .setJsonObjectBody(params)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            if (e == null) {
                                if (result.getHeaders().code() == 200) {
                                    LogManager.sharedInstance(Context).logDebug("finished sync: " + result.getResult().toString());

                                    Boolean isSessionAlive = result.getResult().get("isSessionAlive").getAsBoolean();

                                    // A live 200 response resets the consecutive-failure count.
                                    if (isSessionAlive) {
                                        FailureCount = 0;
                                        JsonObject json = result.getResult().get("session").getAsJsonObject();
                                        Session.IsSessionReady = json.get("IsReady").getAsBoolean();
                                        Session.IsSessionConnected = json.get("IsConnected").getAsBoolean();
                                        Session.IsSessionHold = json.get("IsHold").getAsBoolean();
                                        Session.IsSessionHangup = json.get("IsHangup").getAsBoolean();
                                        Session.IsSessionExchange = json.get("IsExchange").getAsBoolean();
                                        // Rescheduling happens only here and in the failure
                                        // branches. With the 1000 ms interval, the next request
                                        // starts about one second after this reply arrives, not
                                        // one second after the previous request started.
                                        SyncHandler.postDelayed(syncSession, SyncInterval);
                                    }else{
                                        Session.IsSessionHangup = true;
                                        StopSync = true;
                                    }

                                }else{
                                    LogManager.sharedInstance(Context).logError("finished sync with bad code: " + result.getHeaders().code());
                                    FailureCount++;
                                    // Three consecutive failures, in any mix of bad codes and
                                    // exceptions, end the session. A success in between restarts
                                    // the count from zero. Until then the sync is retried.
                                    if(FailureCount >= 3){
                                        Session.IsSessionHangup = true;
                                        StopSync = true;
                                    }else{
                                        SyncHandler.postDelayed(syncSession, SyncInterval);
                                    }
                                }
                            }else{
                                // Exceptions add to the same counter as bad codes, and the retry
                                // decision is made before the exception is handed to
                                // handleException.
                                FailureCount++;
                                if(FailureCount >= 3){
                                    Session.IsSessionHangup = true;
                                    StopSync = true;
                                }else{
                                    SyncHandler.postDelayed(syncSession, SyncInterval);
                                }
                                HelperMethods.handleException(Context.getApplicationContext(), e);
                            }
                        }
                    });

        }
    };
}
