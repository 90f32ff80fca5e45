// Stand-in for the Facebook SDK 3.x Session: opens locally when asked (no network) and calls the status callbacks on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public interface StatusCallback { void call(Session session, SessionState state, Exception exception); }

    public static class OpenRequest {
        StatusCallback callback;

        public OpenRequest(Activity activity) {}

        public OpenRequest setCallback(StatusCallback callback) { this.callback = callback; return this; }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) { this.permissions = permissions; }
    }

    private static Session active, saved;
    private final List<StatusCallback> callbacks = new ArrayList<>();
    private final List<String> permissions = new ArrayList<>();
    private SessionState state = SessionState.CREATED;

    public Session(Context context) {}

    public static Session getActiveSession() { return active; }

    public static void setActiveSession(Session session) { active = session; }

    // The saved session is kept in memory; the bundle only marks that one was saved.
    public static void saveSession(Session session, Bundle bundle) {
        saved = session;
        bundle.putBoolean("facebook.session", true);
    }

    /**
     * The token cache is ignored and only a session saved by this process comes back, whereas the
     * SDK rebuilds one from what saveSession put in the bundle.
     */
    public static Session restoreSession(Context context, TokenCachingStrategy cache, StatusCallback callback, Bundle bundle) {
        Session session = bundle.getBoolean("facebook.session") ? saved : null;
        if (session != null) session.addCallback(callback);
        return session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public void openForRead(OpenRequest request) {
        addCallback(request.callback);
        setState(SessionState.OPENED);
    }

    /**
     * The permissions are granted at once with no prompt, whereas the SDK first asks the user in a
     * login dialog.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        permissions.addAll(request.permissions);
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    public void closeAndClearTokenInformation() {
        permissions.clear();
        setState(SessionState.CLOSED);
    }

    // No login activity is ever started, so there is no result to take.
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { return false; }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) { callbacks.remove(callback); }

    public SessionState getState() { return state; }

    public List<String> getPermissions() { return permissions; }

    public boolean isOpened() { return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED; }

    public boolean isClosed() { return state == SessionState.CLOSED; }

    /**
     * The token is made from this object's hash code, not one issued by Facebook.
     */
    public String getAccessToken() { return isOpened() ? "local-token-" + hashCode() : null; }

    private void setState(SessionState newState) {
        state = newState;
        Handler main = new Handler(Looper.getMainLooper());
        for (StatusCallback callback : new ArrayList<>(callbacks))
            main.post(() -> callback.call(this, newState, null));
    }
}
