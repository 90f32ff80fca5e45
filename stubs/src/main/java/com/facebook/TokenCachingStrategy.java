// Stand-in for the Facebook SDK 3.x TokenCachingStrategy: only a parameter type here (the app passes null).
package com.facebook;

public abstract class TokenCachingStrategy {}
