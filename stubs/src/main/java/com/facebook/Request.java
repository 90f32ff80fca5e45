// Stand-in for the Facebook SDK 3.x Request: no network; writes the graph path and parameters (byte[] as .jpg) to the folder in system property facebook.outbox.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class Request {
    public interface Callback { void onCompleted(Response response); }
    public interface GraphUserCallback { void onCompleted(GraphUser user, Response response); }

    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        // The user is made locally from system property facebook.user (default "Facebook User")
        // and is passed even when writing failed, whereas the SDK reads the user from Facebook's
        // answer and gives null on an error.
        GraphUser user = () -> System.getProperty("facebook.user", "Facebook User");
        return new Request(session, "me", new Bundle(), HttpMethod.GET, response -> callback.onCompleted(user, response));
    }

    public void executeAsync() { new RequestAsyncTask(this).execute(); }

    // One <n>-<path>.txt of key=value lines per request; a byte[] goes to <n>-<path>-<key>.jpg.
    Response write() {
        synchronized (Request.class) {
            File dir = new File(System.getProperty("facebook.outbox", System.getProperty("java.io.tmpdir") + "/facebook-outbox"));
            try {
                dir.mkdirs();
                String base = (dir.list((d, name) -> name.endsWith(".txt")).length + 1) + "-" + graphPath.replace('/', '_');
                try (PrintWriter out = new PrintWriter(new File(dir, base + ".txt"), "UTF-8")) {
                    out.println("# " + httpMethod + " " + graphPath);
                    for (String key : parameters.keySet()) {
                        Object value = parameters.get(key);
                        if (value instanceof byte[]) {
                            value = base + "-" + key + ".jpg";
                            try (FileOutputStream jpg = new FileOutputStream(new File(dir, (String) value))) {
                                jpg.write(parameters.getByteArray(key));
                            }
                        }
                        out.println(key + "=" + value);
                    }
                }
                return new Response(null);
            } catch (IOException | RuntimeException e) {
                return new Response(new FacebookRequestError(e.toString()));
            }
        }
    }
}
