package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo Android SDK v2 access token (not available here). expiresIn is the
 * token's lifetime in seconds from now; the token is valid while it is non-empty and not expired.
 */
public class Oauth2AccessToken {

	private String token;
	private long expiresTime;

	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		try {
			expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (NumberFormatException e) {
			expiresTime = 0;
		}
	}

	public String getToken() {
		return token;
	}

	public boolean isSessionValid() {
		return token != null && token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}
}
