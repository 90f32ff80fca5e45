/*
 * Posts a message, optionally with a JPEG photo, through the Facebook SDK session and keeps that
 * session alive across the host activity's lifecycle. start stores the activity and a
 * StatusCallback in static fields, which every later call relies on, then restores or creates the
 * active session. share needs the publish permission first; when it is missing it only asks for
 * it. StatusCallback then calls share again with the static shareMessage and shareBitmap once the
 * session is open, so callers set those fields before sharing. After posting, the user's name is
 * fetched through MeCallback.
 */
package com.fenvebex.skeepermozart.monitor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookShare {
	/**
	 * Permissions that share needs before it may post; compared with the session's granted list by
	 * containsAll.
	 */
	public static final List<String> publishPermissions = Arrays.asList("publish_actions");
	public static Activity activity;
	public static Session.StatusCallback statusCallback;
	public static Bitmap shareBitmap;
	public static String shareMessage;

	/**
	 * Runs asynchronously; MeCallback stores the returned user name only if this session is still
	 * the active one.
	 */
	private void fetchUser(Session session)
	{
		Request request = Request.newMeRequest(session, new MeCallback(this, session));
		request.executeAsync();
	}

	/**
	 * The login and permission screens report back through the activity result, so the activity
	 * must forward it here for the session to change state.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
	}

	public void start(Activity mainActivity, Bundle savedState) {
		activity = mainActivity;
		statusCallback = new StatusCallback(this);
		restoreSession(savedState);
	}

	/**
	 * Acts only when no session is active yet. It tries the saved bundle first and falls back to a
	 * fresh session. It opens for reading only when a cached token was loaded, so no login screen
	 * is shown from here.
	 */
	public void restoreSession(Bundle savedState) {
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedState != null) {
				session = Session.restoreSession(activity, null, statusCallback, savedState);
			}
			if (session == null) {
				session = new Session(activity);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback));
			}
		}

	}

	/**
	 * Nothing happens without an active session. When the permission is missing, the request
	 * returns through StatusCallback, which calls share again.
	 */
	public void share(String message, Bitmap bitmap) {
		Session session = Session.getActiveSession();
		if (session != null) {
			List<String> permissions = session.getPermissions();
			if (!containsAll(publishPermissions, permissions)) {
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, publishPermissions));
			} else {
				Bundle postParams = new Bundle();
				postParams.putString("message", message);
				if (bitmap != null)
				{
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream(); 
					// JPEG at quality 70 keeps the uploaded picture small; the bytes travel in the
					// "picture" parameter.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteStream); 
					byte[] byteArray = byteStream.toByteArray();
					postParams.putByteArray("picture", byteArray);
				}
				PostCallback postCallback = new PostCallback(this);
				// Text alone goes to me/feed; a picture goes to me/photos with the message
				// alongside it. PostCallback reports either result with a toast.
				if (bitmap == null)
				{
					Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, postCallback);
					RequestAsyncTask task = new RequestAsyncTask(request);
					task.execute();
				}
				else
				{
					Request request = new Request(session, "me/photos", postParams, HttpMethod.POST, postCallback);
					RequestAsyncTask task = new RequestAsyncTask(request);
					task.execute();
				}
				// Starts right after the post task, without waiting for it; both requests run
				// asynchronously.
				fetchUser(session);
			}
		}
	}

	/**
	 * True when every element of c1 is in c2, and so always true for an empty c1. Each element
	 * costs one contains lookup in c2.
	 */
	public boolean containsAll(Collection<String> c1, Collection<String> c2)
	{
		for (String o: c1)
			if (!c2.contains(o))
				return false;
		return true;
	}

	public void saveSession(Bundle savedState) {
		Session session = Session.getActiveSession();
		Session.saveSession(session, savedState);
	}

	public void addCallback() {
		// With no active session the call fails, and the exception is only printed.
		try {
			Session session = Session.getActiveSession();
			session.addCallback(statusCallback);
		}
		catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	public void removeCallback() {
		try {
			Session session = Session.getActiveSession();
			session.removeCallback(statusCallback);
		}
		catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	/**
	 * Strips backgrounds, images and child views from the whole window, then asks the VM to
	 * collect the freed bitmaps.
	 */
	public void clearWindowViews() {
		View decorView = activity.getWindow().getDecorView();
		recycleViews(decorView);
		System.gc();
	}

	/**
	 * Walks depth-first and clears children before their parent detaches them.
	 */
	public static void recycleViews(View v) {
		if (v != null) {
			v.setBackground(null);
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup)v;
				int count = g.getChildCount();
				for (int i = 0; i < count; i++)
					recycleViews(g.getChildAt(i));
				// AdapterView does not support removeAllViews and throws, so its children are only
				// cleared, not removed.
				if (!(v instanceof AdapterView))
					g.removeAllViews();
			}
			// ImageButton extends ImageView, so the cast holds for both cases.
			if (v instanceof ImageView || v instanceof ImageButton)
				((ImageView)v).setImageDrawable(null);
		}	
	}

	public static void openSession()
	{
		try {
			Session session = Session.getActiveSession();
			// A session that is neither opened nor closed can be opened directly. Otherwise
			// openActiveSession builds a new active session and may show the login screen.
			if (!session.isOpened() && !session.isClosed()) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback));
			} else {
				Session.openActiveSession(activity, true, statusCallback);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void closeSession()
	{
		Session session = Session.getActiveSession();
		// Also clears the cached token, so the next restoreSession finds no token to load.
		if ((session != null) && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}
}
