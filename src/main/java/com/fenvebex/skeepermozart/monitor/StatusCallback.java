/*
 * Resumes a pending share: when the session reports it is open, it calls share again with the
 * message and bitmap stored on FacebookShare.
 */
package com.fenvebex.skeepermozart.monitor;

import com.facebook.Session;
import com.facebook.SessionState;

public class StatusCallback implements Session.StatusCallback {
	public StatusCallback(FacebookShare owner) {this.owner = owner;}
	final FacebookShare owner;
	
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (session.isOpened() && session.getAccessToken() != "") {
			owner.share(FacebookShare.shareMessage, FacebookShare.shareBitmap);
		}		
	}
}
