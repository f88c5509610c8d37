/*
 * Turns an opened Facebook session into a login on the app's own server. The status callback given
 * to the UiLifecycleHelper sends every session change to onSessionStateChange. Once the session is
 * open, that method fetches the user's Facebook profile asynchronously and passes it, with the
 * session, to loginFacebookUser. loginFacebookUser POSTs the Facebook token, names, jurisdiction
 * and push registration to the server, then shows a toast or reports success to the delegate. The
 * hosting Activity must implement FacebookLoginDelegate, because the constructor casts it to that
 * type. After each server reply the Facebook session is closed and its token cleared, so the next
 * login starts a fresh session.
 */
package com.zenvemex.iyc.service;

import android.app.Activity;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.gson.GsonAuthenticationObject;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.notification.StorageGCM;
import com.zenvemex.iyc.util.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacebookLoginService {
    
    /**
     * Callbacks the hosting Activity supplies: showWaitDialog runs when the profile request
     * starts, dismissDialog runs when the flow ends, and onLoginSuccessful runs only after the
     * server returns an access token.
     */
    static public interface FacebookLoginDelegate{
        
        public void onLoginSuccessful();
        public void showWaitDialog();
        public void dismissDialog();
        
    }
    
    
    
    /**
     * Owns the Facebook session lifecycle for the Activity and invokes the status callback;
     * getUiHelper exposes it to the Activity.
     */
    private UiLifecycleHelper uiHelper;
    private Activity mContext;
    private FacebookLoginDelegate mDelegate;
    public UiLifecycleHelper getUiHelper() {
        return uiHelper;
    }

    //Facebook Permissions
    public static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("email", "user_birthday", "public_profile","user_status");
    
    public FacebookLoginService(Activity context){
        mContext = context;
        mDelegate = (FacebookLoginDelegate)context;
        // The callback field is initialized before this constructor body runs, so the helper
        // receives a non-null callback.
        uiHelper = new UiLifecycleHelper(context, callback);
    }

    //Facebook callback session 
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Method responsible for handling the different Facebook states.
     * @param session the session
     * @param state the current session state
     * @param exception any exception if occurred
     */
    private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
        // Only an open session starts the login; any other state, such as opening or closed, is
        // ignored here.
        if (session != null && session.isOpened()) {
            Log.d("DEBUG","facebook session is open ");
            mDelegate.showWaitDialog();
            // The profile request completes asynchronously, and the wait dialog stays up until
            // either this callback or the server reply dismisses it.
            Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

                @Override
                public void onCompleted(GraphUser user, Response response) {
                    // If the user data was received
                    if (user != null) {
                        
                        String id = user.getId();
                        Map<String, Object> objectMap = user.asMap();
                        String email = objectMap.get("email").toString();
                        String token = session.getAccessToken();
                        String firstName = user.getFirstName();
                        String lastName = user.getLastName();
                        String birthday = user.getBirthday();
                        System.out.println("Name: " + email + " Birthday " + birthday);
                        // The session is passed on because the server request needs its access
                        // token, not the Facebook user id.
                        loginFacebookUser(user, session);

                    } else {
                        mDelegate.dismissDialog();
                    }
                }
            });
        } 
    }
    
    public void loginFacebookUser(final GraphUser userInfo , final Session session)
    {
        // Mandatory parameters are the client id, the app key and the Facebook token; names are
        // added only when Facebook supplies them.
        String url = Open010Service.getLoginFBURL();
        
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("client_id", Open010Service.CLIENT_ID);
        params.put("app_key", ApplicationController.getDefaultData().getApi_key());
        params.put("remote_access_token", session.getAccessToken());
        if(userInfo.getFirstName() != null)
            params.put("first_name", userInfo.getFirstName());
        if(userInfo.getLastName() != null)
            params.put("last_name", userInfo.getLastName());
        
        // The jurisdiction id is sent only once a current jurisdiction has been chosen.
        if (ApplicationController.getCurrentJurisdiction() != null) {
            params.put("jurisdiction_id", ApplicationController.getCurrentJurisdiction().getJurisdiction_id());
        }
        
        String regId = StorageGCM.getRegistrationId(ApplicationController.getApplication().getBaseContext());        
        // Both push-notification keys are added together, and only when a non-blank registration
        // id is stored.
        if (regId != null && !regId.trim().isEmpty()) {
            params.put("notification_account_code", regId);
            params.put("device_type", Open010Service.DEVICE_TYPE);
        }
        
        ServiceUtils.performConnection(url, params, false, "POST", new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object data, HttpURLConnection connection, Exception exception) {

                Object object = null;
                try {
                    String jsonResponse = (String)data;
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                    
                     // A 2xx status with a non-empty body is read as authentication data, and a
                     // 4xx status is read as an error list. Any other case leaves object null. For
                     // example, a 500 reply produces no toast, and the flow only logs out and
                     // dismisses the dialog.
                     if(connection.getResponseCode() >= 200 && connection.getResponseCode() < 300 && !jsonResponse.isEmpty()){
                        
                        object = gson.fromJson(jsonResponse, new TypeToken<GsonAuthenticationObject>(){}.getType());
                        ApplicationUser.updateLoginData((GsonAuthenticationObject)object);
                        
                        
                    } else if(connection.getResponseCode() >= 400 && connection.getResponseCode() < 500) {
                        ArrayList<GsonOpen010Error> errors = gson.fromJson(jsonResponse, 
                            new TypeToken<ArrayList<GsonOpen010Error>>(){}.getType());
                        // Only the first error in the list is reported.
                        if(errors.size() > 0) {
                            object = errors.get(0);
                        }
                    }
                    
                } catch (Exception e) {
                    // A parse or I/O failure also leaves object null and falls through to the same
                    // logout and dismiss steps.
                    e.printStackTrace();
                }
                
                if (object != null) {
                    // Anything that is not an authentication object came from the 4xx branch.
                    boolean isGsonOpen010Error = !(object instanceof GsonAuthenticationObject);
                    if (isGsonOpen010Error) {
                      GsonOpen010Error loginError = (GsonOpen010Error)object;
                      if(loginError.getDescription(mContext.getResources()) != null){
                          // An invalid_grant description is replaced by a localized message. Other
                          // descriptions are shown as-is, and a missing description falls back to
                          // the generic Facebook error.
                          if(loginError.getDescription(mContext.getResources()).contains("invalid_grant")) {
                              Utils.toast(mContext, mContext.getString(R.string.error_user_invalid_grant)).show();
                          }else if (loginError.getDescription(mContext.getResources()) != null) {
                              Utils.toast(mContext, loginError.getDescription(mContext.getResources())).show();
                          } 
                      } else {
                          Utils.toast(mContext, mContext.getString(R.string.error_user_facebook_authentication)).show();
                      }
                    } else {
                        GsonAuthenticationObject authtenticationObject = (GsonAuthenticationObject) object;
                        // A 2xx body without an access token counts as failure, so any stored
                        // login is deleted.
                        if(authtenticationObject.access_token !=null){
                           ApplicationUser.updateLoginData(authtenticationObject);
                           mDelegate.onLoginSuccessful();
                        } else{
                          ApplicationUser.deleteLoginData();
                          Utils.toast(mContext, mContext.getString(R.string.error_user_login_invalid)).show();
                        }
                    }
                }
                // The Facebook session is closed after every reply, whether it succeeded or
                // failed.
                callFacebookLogout();
                mDelegate.dismissDialog();
            }
        });

    }
    
    //Call Facebook logout method
    public void callFacebookLogout() {
        // If no session is active, a new one is created for the Activity and registered as active.
        // It is closed immediately so no token remains cached.
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        } else {
            session = new Session(mContext);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
        }
    }
}
