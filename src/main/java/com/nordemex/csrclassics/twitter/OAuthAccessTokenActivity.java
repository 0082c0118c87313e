package com.nordemex.csrclassics.twitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.api.client.auth.oauth.OAuthAuthorizeTemporaryTokenUrl;
import com.google.api.client.auth.oauth.OAuthCredentialsResponse;
import com.google.api.client.auth.oauth.OAuthGetAccessToken;
import com.google.api.client.auth.oauth.OAuthGetTemporaryToken;
import com.google.api.client.auth.oauth.OAuthHmacSigner;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.nordemex.csr_config.CSRConfig;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Activity to view/process the twitter authentication (redirect) URL.
 * Callback requests are the mechanism we use to know when authentication is complete.
 * 
 * This class loads an internal webkit browser view, and handles the first part of the OAuth 1.0 authentication protocol
 * to show the twitter user the authorisation page. After initialisation we expect to receive a callback from twitter
 * on the configured callback URL. This is captured in the shouldOverrideUrlLoading method and if successful
 * will go on to complete the OAuth protocol (in a non-UI thread), and then call into the TwitterAction to perform the action that
 * we previously identified as having invoked the authentication sequence.
 *
 *
 * Implementation notes:  
 * We use a seperate activity to handle async stuff, and make sure network access is NOT performed on the UI thread
 * The TwitterActionType is passed in the caller's intent as an integer and turned into a TwitterAction in onCreate.
 */
public class OAuthAccessTokenActivity extends Activity {

	/**
	 * Intent extra that holds the ordinal of a TwitterActionType.
	 */
	public static final String INTENT_KEY_ACTION_PARAM = "ActionParam";
	
	/**
	 * Used by both worker threads. Access to its token secret is guarded by its own monitor.
	 */
	OAuthHmacSigner signer;
    String authorizationUrl;    
    Handler handler;    
    TwitterAction action;   

    static final String TAG = "OAuthAccessTokenActivity";

    //custom handler so that we don't leak this Activity to other threads
    static class OAuthHandler extends Handler {
	    WeakReference ownerref;
		OAuthHandler(WeakReference ownerref) {
    		this.ownerref = ownerref;
    	}
    	@Override
		public void handleMessage(Message msg) {
    		OAuthAccessTokenActivity owner = (OAuthAccessTokenActivity)ownerref.get();
    		if (owner != null){
    			owner.handleMessage(msg);
    		}
    	}    
    }

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onResume() {
		super.onResume();
		// onResume runs every time the activity comes back. The null check starts the token
		// request only once per instance.
		if (webview == null) {

	        // Must be called before setContentView, or Android throws.
	        requestWindowFeature(Window.FEATURE_PROGRESS);
	        	    	        	    	        
	        webview = new WebView(this);    
	        webview.getSettings().setJavaScriptEnabled(true);
	        // Hidden until handleMessage loads the authorisation URL.
	        webview.setVisibility(View.INVISIBLE);
	        
	        setContentView(webview);
	        setProgressBarVisibility(true);
	        
	        //update progress bar during page loading
	        webview.setWebChromeClient(new WebChromeClient(){
	            public void onProgressChanged(WebView view, int progress) {
	                // Page progress is 0 to 100, while window progress runs 0 to 10000. For
	                // example, 45 becomes 4500.
	                setProgress(progress * 100);
	            }
	        });	        	      
	        
	        try {
		        Runnable r = new Runnable() {
					@Override
					public void run() {
				        
				        // The signer stays a field because the secret set on it here also signs
				        // the access-token request.
				        signer = new OAuthHmacSigner();
				        // clientSharedSecret
				        signer.clientSharedSecret = CSRConfig.getValue('T', 'W', 'C', 'S');
				        
				        try {
							synchronized (signer) {
								OAuthGetTemporaryToken getTemporaryToken = new OAuthGetTemporaryToken("https://api.twitter.com/oauth/request_token");
				                // NetHttpTransport is used from API 9 upward, and Apache transport
				                // below that.
				                if (Build.VERSION.SDK_INT >= 9){
				                	getTemporaryToken.transport = new NetHttpTransport();
				                }else {
				                	getTemporaryToken.transport = new ApacheHttpTransport();
				                }
								getTemporaryToken.signer = signer;
				        		// consumerKey
								getTemporaryToken.consumerKey = CSRConfig.getValue('T', 'W', 'C', 'K');
								// This callback must equal the prefix that
								// shouldOverrideUrlLoading tests for, or the redirect is never
								// caught.
								getTemporaryToken.callback = CSRConfig.getValue('T', 'W', 'O', 'U');
								
								// response
								OAuthCredentialsResponse getTemporaryTokenResponse = getTemporaryToken.execute();
								// The temporary token secret is needed to sign the second step.
								signer.tokenSharedSecret = getTemporaryTokenResponse.tokenSecret;
								Log.i(TAG, "got tokenSharedSecret");
								
								OAuthAuthorizeTemporaryTokenUrl authUrl = new OAuthAuthorizeTemporaryTokenUrl("https://api.twitter.com/oauth/authorize");
								authUrl.temporaryToken = getTemporaryTokenResponse.token;
								authorizationUrl = authUrl.build();
								Log.i(TAG, "Got authurizationUrl " + authorizationUrl);								
							}
							
							//Generate a handler message that will fire-up the next part of the auth process
				        	Message message = new Message();
				        	// The network work stays off the UI thread. The handler was created on
				        	// the main thread in onCreate, so the WebView is touched only there.
				        	handler.sendMessage(message);
						} catch (Exception e) {
							//oh noes.
							TwitterUtils.callback.onError(e);
							// Any failure in the first step ends the activity with FAILED.
							TwitterUtils.twitterResult = TwitterResult.FAILED;
							finish();
							return;
						}
					}
				};
				
				//launch the thread, that will send a "message" to ourself when done.
				Thread t = new Thread(r);
				t.start();	        			
	        }
	        catch (Exception e)
	        {
	        	//oh noes.
	        	TwitterUtils.callback.onError(e);
	        	TwitterUtils.twitterResult = TwitterResult.FAILED;
				finish();
	        }
		}
	}

	/**
	 * Callback for the OAuthHandler that will continue the authentication process
	 * @param msg
	 */	
    public void handleMessage(Message msg) {	
    	try {
			String url = authorizationUrl;
	
			webview.setVisibility(View.VISIBLE);
	
			webview.setWebViewClient(new WebViewClient() {
	
			    @Override
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {
					Log.i(TAG, "onPageStarted : " + url);
					// The URL is also checked on page start, so the callback redirect is caught
					// even when shouldOverrideUrlLoading is not called for it.
					if (shouldOverrideUrlLoading(view, url)) { //duplicate parsing
						view.stopLoading();
					}
			    }
	
			    @Override
			    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Log.e(TAG, "Oh no! " + description);
					TwitterUtils.callback.onError(description);
					TwitterUtils.twitterResult = TwitterResult.FAILED;
					// Any page load error aborts the whole flow.
					finish();
			    }
			    
	            // Passes everything after the first '?' to the query parser. For example,
	            // "x?oauth_token=t" gives "oauth_token=t". With no '?', indexOf is -1 and the
	            // whole URL is passed.
	            private String extractParamFromUrl(String url, String param){
	            	String startStr = "?";
	            	String endStr;
	            	int startStrPos = url.indexOf(startStr, 0);
	            	endStr = url.substring(startStrPos+1, url.length());
	            	
	            	QueryParameters query = new QueryParameters(endStr);        	
	            	return query.get(param);
	            }
	            
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        Log.i(TAG, "shouldOverrideUrlLoading " + url);
			        
			        boolean urlHandled = false;
			        
					// is this a redirect to our callback URL ?
					if (url.startsWith(CSRConfig.getValue('T', 'W', 'O', 'U'))){
				        urlHandled = true;
				        view.setVisibility(View.INVISIBLE);
				        
				        if (url.indexOf("oauth_token=") != -1) {
				        
				            // Final so the worker runnable can capture them.
				            final String oauth_token = extractParamFromUrl(url, "oauth_token");        	
							final String oauth_verifier = extractParamFromUrl(url, "oauth_verifier");

			                Runnable r = new Runnable() {
								@Override
								public void run() {
							        try {
										// Locks the same signer as the first step, so
										// tokenSharedSecret is not read and replaced at the same
										// time.
										synchronized (signer){
							    			OAuthGetAccessToken getAccessToken = new OAuthGetAccessToken("https://api.twitter.com/oauth/access_token");
							               if (Build.VERSION.SDK_INT >= 9){
							            	   getAccessToken.transport = new NetHttpTransport();
							               }else {
							            	   getAccessToken.transport = new ApacheHttpTransport();
							               }
								
										   // set temporaryToken to 'temporaryToken' revceived in the first step 
										   getAccessToken.temporaryToken = oauth_token;
										   
										   getAccessToken.signer = signer;
											// consumerKey
										   getAccessToken.consumerKey = CSRConfig.getValue('T', 'W', 'C', 'K');
								
										   // set the verifier oauth_verifier revceived in the second step
										   getAccessToken.verifier = oauth_verifier;
											
											Log.i(TAG, "requestToken " + oauth_token);
											Log.i(TAG, "verifier " + oauth_verifier);    		
									        Log.i(TAG, "using tokenSharedSecret");
									        
									        OAuthCredentialsResponse credentials = getAccessToken.execute();		
									        // The temporary secret is replaced by the access-token
									        // secret.
									        signer.tokenSharedSecret = credentials.tokenSecret;
									        Log.i(TAG, "got tokenSharedSecret");
									        
									        // store our new token and secret
									        TokenStore tokenStore = new PreferencesTokenStore(TwitterUtils.prefs);
									        Log.i(TAG, "Storing credentials");
									        tokenStore.store(new String[]{credentials.token,credentials.tokenSecret});
									    }
							        	
							        	// The action runs on this worker only after the
							        	// credentials are stored. Only IOException is caught here,
							        	// and the actions catch their own errors.
							        	action.perform();    				
									} catch (IOException e) {
										TwitterUtils.callback.onError(e);
										TwitterUtils.twitterResult = TwitterResult.FAILED;
									}	
								}
							};
							
							// perform authentication on a worker thread so we don't block	        
					        Thread t = new Thread(r);
					        t.start();
			        		
					        //close our activity
			        		finish();	        		
				        } else {
				        	//user denied access to their stuff or some other problem?	 
				        	//clear any previously stored access token's
				        	PreferencesTokenStore tokenStore = new PreferencesTokenStore(TwitterUtils.prefs);
				        	tokenStore.clear();
				        	
				        	//report the error and exist the activity
				        	String error = extractParamFromUrl(url, "error");
				        	TwitterUtils.callback.onError(error);
				        	TwitterUtils.twitterResult = TwitterResult.FAILED;
				        	finish();
				        	urlHandled = true;
				        }			        	
					}				        
				    return urlHandled;	
				}
	
			});
	
	        webview.loadUrl(url);

        }catch (Exception e)
        {
        	TwitterUtils.callback.onError(e);
        	TwitterUtils.twitterResult = TwitterResult.FAILED;
			finish();
        }
    }    
    
    //make sure we report "I cancelled" if the user presses back.
    @Override
    public void onBackPressed(){
    	// Sets FAILED so twitterResult does not keep its previous value when the user leaves
    	// without authorising.
    	TwitterUtils.twitterResult = TwitterResult.FAILED;
    	super.onBackPressed();    	
    }
    
	private WebView webview;
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// TwitterAction serialisation
        Bundle extras = getIntent().getExtras();        
        // getExtras() must not be null, and the value must be a valid ordinal or indexing throws.
        // A missing key reads as 0, which is SEND_TWEET.
        action = TwitterActionFactory.createTwitterAction(TwitterActionType.values()[extras.getInt(INTENT_KEY_ACTION_PARAM)]);
		
		// Handler for success messages during authentication
		handler = new OAuthHandler(new WeakReference(this));
		
	}
	
}
