// Stand-in for the Facebook SDK 3.x HttpMethod: the method a Request records.
package com.facebook;

public enum HttpMethod { GET, POST }
