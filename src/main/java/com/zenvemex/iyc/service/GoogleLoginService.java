/*
 * Signs in with Google+ and exchanges a Google OAuth token for a login on the app's own server.
 * The constructor builds a GoogleApiClient with the Plus profile and login scopes, whose callbacks
 * drive signInProgress through three states. onConnectionFailed stores the failure's resolution,
 * resolveSignInError launches it under RC_SIGN_IN, and processActivityResult takes the outcome and
 * reconnects. Once a profile is available, loginGoogleTask fetches a token on a background thread
 * and loginGoogleUser POSTs it with profile fields, then handles the reply. The hosting Activity
 * must implement ConnectionDelegate, because the constructor casts it to that type.
 */
package com.zenvemex.iyc.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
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
import java.util.HashMap;

public class GoogleLoginService implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener   {

    
    /**
     * Callbacks the hosting Activity supplies to show and hide the wait dialog and to learn when
     * the server has accepted the login.
     */
    static public interface ConnectionDelegate{
        public void onLoginSuccessful();
        public void showWaitDialog();
        public void dismissDialog();
        
    }

    private Activity mContext;
    private ConnectionDelegate mDelegate;
    
    /**
     * Built once in the constructor and reused for every connect, disconnect and account clear in
     * the class.
     */
    private GoogleApiClient mGoogleApiClient;

    public int getSignInProgress() {
        return signInProgress;
    }

    public void setSignInProgress(int signInProgress) {
        this.signInProgress = signInProgress;
    }
    
    //Request result code
    public static final int RC_SIGN_IN = 0;
    //Request code for authorization

    public static final int REQUEST_AUTHORIZATION = 60;

    
    
          
    /**
     * STATE_DEFAULT only records connection failures. STATE_SIGN_IN resolves the next failure
     * automatically. STATE_IN_PROGRESS means a resolution is on screen, so new failures are
     * ignored.
     */
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_SIGN_IN = 1;
    public static final int STATE_IN_PROGRESS = 2;
    
    public static final String SAVED_PROGRESS = "sign_in_progress";
    
    private String accessToken;
    /**
     * Error code and resolution intent of the most recent connection failure, as recorded by
     * onConnectionFailed while no resolution is in progress.
     */
    private int mSignInError;
    private PendingIntent mSignInIntent;
    /**
     * Set by loginWithGoogle and cleared only after a server reply without a token. While it is
     * false, a fetched token is never sent to the server.
     */
    private boolean mSignInClicked;
    private Person person;
    private int signInProgress;
    
    
    public GoogleLoginService(Activity context){
        mContext = context;
        mDelegate = (ConnectionDelegate)context;
        mGoogleApiClient = buildGoogleApiClient();
    }
    
    private GoogleApiClient buildGoogleApiClient() {
        return new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
    }
    
    /**
     * RESULT_OK moves to STATE_SIGN_IN so a further connection failure is resolved again; any
     * other result returns to STATE_DEFAULT, where failures are only recorded. Either way the
     * client reconnects unless a connection is already under way.
     */
    public void processActivityResult(int responseCode){
        if (responseCode == Activity.RESULT_OK) {
            signInProgress = STATE_SIGN_IN;
        } else {
            signInProgress = STATE_DEFAULT;
        }
        
        if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }
    

    /**
     * Any stored login is cleared first. While not connected, the last recorded connection
     * failure is resolved. While connected, the token fetch starts directly.
     */
    public void loginWithGoogle()
    {
       ApplicationUser.deleteLoginData();
       // Marks a user-initiated sign-in, which onPostExecute requires before it sends the profile
       // to the server.
       mSignInClicked = true;
       if(!mGoogleApiClient.isConnected()){
           resolveSignInError();
       }
       else{
           mDelegate.showWaitDialog();
           loginGoogleTask();
       }

    }

    
    
    private void loginGoogleTask()
    {
                
         // GoogleAuthUtil.getToken blocks, so it runs in doInBackground, while onPostExecute
         // continues on the main thread.
         new AsyncTask<Void, Void, String>() {
                
            @Override
            protected String doInBackground(Void... params) {
                // Cleared first so a token from an earlier attempt cannot be sent if this fetch
                // fails.
                accessToken = null;
                try {
                    String scope = "oauth2:https://www.googleapis.com/auth/userinfo.email" +
                            " https://www.googleapis.com/auth/plus.login" +
                            " profile";
                    Context appContext = mContext.getApplicationContext();
                    String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
                    accessToken = GoogleAuthUtil.getToken(appContext,
                            accountName, scope);
                } catch (UserRecoverableAuthException e) {
                    // When the user must grant consent, the recovery screen starts under
                    // REQUEST_AUTHORIZATION and this attempt returns null, so the dialog is
                    // dismissed.
                    Intent recover = e.getIntent();
                    recover.addFlags(Intent.FLAG_FROM_BACKGROUND);

                    mContext.startActivityForResult(recover, REQUEST_AUTHORIZATION);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                if (accessToken != null) {
                    return accessToken; 
                }

                return null;
            }

            @Override
            protected void onPostExecute(String token) {
                super.onPostExecute(token);
                if(token != null){
                    
                    
                    
                // Reuses the profile cached by onConnected and asks the client only when none is
                // cached.
                if(person == null) {    
                    person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
                }
                    
                  if (person != null && mSignInClicked) {
                      loginGoogleUser(person);

                    } else {
                      mDelegate.dismissDialog();
                    }
                }
                else{
                    mDelegate.dismissDialog();
                }

            }

        }.execute();
    }
    
    
     public  void connect()
    {
      mGoogleApiClient.connect();
    }
    
     public   void disconnect()
    {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }
     
     
     private void loginGoogleUser(final Person user)
     {
         // The token, the profile id and the account name are always sent; names and the avatar
         // are added only when present.
         String url = Open010Service.getLoginGoogleURL();
         HashMap<String,String> params = new HashMap<String, String>();
         params.put("google_token", accessToken);
         params.put("user_id", user.getId());
         // The account name is lowercased, so differently cased spellings of one address reach the
         // server identically.
         params.put("username", Plus.AccountApi.getAccountName(mGoogleApiClient).toLowerCase());
         params.put("app_key", ApplicationController.getDefaultData().getApi_key());
         if(user.getName() != null) {
             if(user.getName().getGivenName() != null)
             params.put("first_name", user.getName().getGivenName());
             if(user.getName().getFamilyName() != null)
             params.put("last_name", user.getName().getFamilyName());
         }
         if(user.getImage().getUrl() != null){
             params.put("avatar", user.getImage().getUrl());
         }
         
         
         String reg_id = StorageGCM.getRegistrationId(ApplicationController.getApplication().getBaseContext());       
         if(reg_id != null && !reg_id.trim().isEmpty()) {
             params.put("notification_account_code", reg_id);
             params.put("device_type", Open010Service.DEVICE_TYPE);
         }
         // The client id is added last but is always present; the push keys are added only for a
         // non-blank registration id.
         params.put("client_id", Open010Service.CLIENT_ID);
         ServiceUtils.performConnection(url, params,false, "POST", new ServiceUtils.ConnectionCompletionHandler() {
             @Override
             public void call(Object data, HttpURLConnection connection, Exception exception) {
                 Object object = null;
                 try {
                     String jsonResponse = (String)data;
                     Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                     
                  // The reply is classified as in the Facebook flow: a 2xx status with a body is
                  // authentication data, a 4xx status yields its first error, and anything else
                  // leaves object null.
                  if(connection.getResponseCode() >= 200 && connection.getResponseCode() < 300 && !jsonResponse.isEmpty()){
                     
                     object = gson.fromJson(jsonResponse, new TypeToken<GsonAuthenticationObject>(){}.getType());
                         ApplicationUser.updateLoginData((GsonAuthenticationObject)object);
                     
                 }else if(connection.getResponseCode() >= 400 && connection.getResponseCode() < 500){
                     
                     ArrayList<GsonOpen010Error> errors = gson.fromJson(jsonResponse, new TypeToken<ArrayList<GsonOpen010Error>>(){}.getType());
                         if(errors.size() > 0) {
                           object = errors.get(0);
                         }
                     
                   }
                     
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
                 // The dialog is dismissed before the reply is interpreted, so it is closed even
                 // when object is null.
                 mDelegate.dismissDialog();
                 if (object != null) {
                     boolean isGsonOpen010Error = !(object instanceof GsonAuthenticationObject);
                     if (isGsonOpen010Error) {
                       GsonOpen010Error loginError = (GsonOpen010Error)object;
                       if(loginError.getDescription(mContext.getResources()) != null){
                           if(loginError.getDescription(mContext.getResources()).contains("invalid_grant")) {
                               Utils.toast(mContext, mContext.getString(R.string.error_user_invalid_grant)).show();
                           }else if (loginError.getDescription(mContext.getResources()).contains("google_token") && accessToken != null) {
                               GoogleAuthUtil.invalidateToken(mContext, accessToken);
                           } else {
                               Utils.toast(mContext, loginError.getDescription(mContext.getResources())).show();
                           } 
                       } else {
                           Utils.toast(mContext, mContext.getString(R.string.error_user_google_authentication)).show();
                       }
                     } else {
                         GsonAuthenticationObject authtenticationObject = (GsonAuthenticationObject) object;
                         // On success, the default account is cleared and the client disconnected,
                         // so the next sign-in does not silently reuse this account.
                         if(authtenticationObject.access_token !=null){
                            ApplicationUser.updateLoginData(authtenticationObject);
                            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                            mGoogleApiClient.disconnect();
                            mDelegate.onLoginSuccessful();
                         }else{
                           // A reply without a token resets the flow: the account is cleared, the
                           // client reconnects, the user flag and state go back to default, and
                           // stored login data is deleted.
                           Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                           mGoogleApiClient.disconnect();
                           mGoogleApiClient.connect();
                           mSignInClicked = false;
                           signInProgress = STATE_DEFAULT;
                           ApplicationUser.deleteLoginData();
                           Utils.toast(mContext, mContext.getString(R.string.error_user_login_invalid)).show();
                         }
                     }
                 }
             }
         });
         
     }
     

    @Override
    public void onConnected(Bundle hint) {

      

        // The profile is cached here, so loginGoogleTask can use it without asking again.
        person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

        if(person != null){
            loginGoogleTask();
            // loginGoogleTask is asynchronous, so the state is reset before the token arrives.
            signInProgress=STATE_DEFAULT;
        }else{
            
            // Without a profile the wait ends and the client stays connected; the next press of
            // sign-in fetches the token and asks for the profile again.
            mDelegate.dismissDialog();
            signInProgress = STATE_DEFAULT;
        }
     
        
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        // The dialog closes on every connection failure. While a resolution is already on screen
        // (STATE_IN_PROGRESS), the failure is otherwise ignored, so the stored intent is not
        // replaced mid-flow.
        mDelegate.dismissDialog();
        if (signInProgress != STATE_IN_PROGRESS) {
            mSignInIntent = result.getResolution();
            mSignInError = result.getErrorCode();

            // Only after the user has chosen to sign in (STATE_SIGN_IN) is the failure resolved at
            // once; in STATE_DEFAULT it is just stored for loginWithGoogle.
            if (signInProgress == STATE_SIGN_IN) {
                resolveSignInError();
            }
        }

    }
    
    /**
     * If a resolution intent exists, it is launched and the state becomes STATE_IN_PROGRESS until
     * processActivityResult. Without one, the user sees either the Play Services dialog for a
     * recoverable error or a plain alert.
     */
    private void resolveSignInError() {
        if (mSignInIntent != null) {
            try {
                signInProgress = STATE_IN_PROGRESS;
                mDelegate.showWaitDialog();
                mContext.startIntentSenderForResult(mSignInIntent.getIntentSender(),
                        RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                // If the intent can no longer be sent, the state returns to STATE_SIGN_IN and the
                // client reconnects, so the next failure is resolved again.
                signInProgress = STATE_SIGN_IN;
                mGoogleApiClient.connect();
            }
        } else {
            mDelegate.dismissDialog();
            if (GooglePlayServicesUtil.isUserRecoverableError(mSignInError)) {
                
               
                
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                            mSignInError,mContext, RC_SIGN_IN, new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    
                                    // Cancelling the Play Services dialog returns to
                                    // STATE_DEFAULT, so later failures are only recorded.
                                    signInProgress = STATE_DEFAULT;
                                }
                            });
                    dialog.show();
            } else {
                Dialog dialog = new AlertDialog.Builder(mContext)
                        .setMessage(R.string.error_google_auth)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the alert clears the account and reconnects from
                                // scratch in STATE_DEFAULT.
                                Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                                mGoogleApiClient.disconnect();
                                mGoogleApiClient.connect();
                                signInProgress = STATE_DEFAULT;
                            }
                        }).create(); 
                dialog.show();
                
                
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is re-established at once, and onConnected or onConnectionFailed
        // then continues the flow.
        mGoogleApiClient.connect();
    }
}
