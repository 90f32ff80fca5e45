// Stand-in for the Facebook SDK 3.x RequestAsyncTask: runs a Request in the background and its callback on the main thread.
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
    private final Request request;

    public RequestAsyncTask(Request request) { this.request = request; }

    @Override
    protected Response doInBackground(Void... params) { return request.write(); }

    @Override
    protected void onPostExecute(Response response) { request.callback.onCompleted(response); }
}
