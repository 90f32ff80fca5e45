package com.fenvebex.skeepermozart.monitor;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.fenvebex.skeepermozart.g.AppPreferences;

/**
 * Keeps the requesting session so a reply that arrives after the active session was replaced is
 * ignored. The name is saved only for a non-null user.
 */
class MeCallback implements Request.GraphUserCallback {
	final FacebookShare owner;
	private final Session session;
	MeCallback(FacebookShare owner, Session session) {
		this.owner = owner;
		this.session = session;
	}
	@Override
	public void onCompleted(GraphUser user, Response response) {
		// If a user was returned and the session has not changed,
		// save the user name
		if (session == Session.getActiveSession())
			if (user != null)
				AppPreferences.getInstance(FacebookShare.activity).setFacebookNameAndSave(user.getName(), true);
		response.getError();
	}
}
