// Stand-in for the Facebook SDK 3.x Response: the answer to a request, with no error once it was written.
package com.facebook;

public class Response {
    private final FacebookRequestError error;

    Response(FacebookRequestError error) { this.error = error; }

    public FacebookRequestError getError() { return error; }
}
