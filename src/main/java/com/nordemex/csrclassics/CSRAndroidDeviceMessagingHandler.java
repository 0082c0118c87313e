package com.nordemex.csrclassics;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.nordemex.racerclassics.ClassicsPlayerActivity;

/**
 * This class is used to receive notifications when a message is
 * received
 */
public class CSRAndroidDeviceMessagingHandler extends ADMMessageHandlerBase {

	/**
	 * Routes ADM intents to CSRAndroidDeviceMessagingHandler.
	 */
	public static class Receiver extends ADMMessageReceiver {
		public Receiver() {
			super(CSRAndroidDeviceMessagingHandler.class);
		}
	}

	public CSRAndroidDeviceMessagingHandler() {
		super(null);
	}

	/**
	 * Called when a message is received
	 * 
	 * @param intent
	 *            the intent sent by the ADM API
	 */
	@Override
	protected void onMessage(Intent intent) {
	}

	/**
	 * Called when the user has unregistered from ADM
	 * 
	 * @param newRegistrationId
	 *            the registration ID
	 */
	@Override
	protected void onUnregistered(final String newRegistrationId) {
		// Clears the token to "", so an empty token means unregistered.
		ClassicsPlayerActivity.mDeviceToken = "";
	}

	/**
	 * Called when the user has registered with the ADM servers
	 * 
	 * @param newRegistrationId
	 *            the registration ID
	 */
	@Override
	protected void onRegistered(final String newRegistrationId) {
		// ADMIntentService writes the same static field, so whichever handler runs last sets the
		// token.
		ClassicsPlayerActivity.mDeviceToken = newRegistrationId;
	}

	/**
	 * Registration errors are ignored and the stored token is left unchanged.
	 */
	@Override
	protected void onRegistrationError(final String error) {
	}
 
}
