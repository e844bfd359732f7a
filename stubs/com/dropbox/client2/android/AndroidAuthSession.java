// Stand-in for the Dropbox Android SDK's AndroidAuthSession, which is not served: a session over
// the real AbstractSession. startAuthentication links it with a local token (the sign-in is not
// rebuilt), and requests go as plain HTTP to the host:port of the setting (system property)
// dropbox.server, where DropboxContentServer answers.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.DefaultHttpClient;

public class AndroidAuthSession extends AbstractSession {

	public static final String SERVER_SETTING = "dropbox.server";

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, type);
	}

	public void startAuthentication(Context context) {
		setAccessTokenPair(new AccessTokenPair("local", "local"));
	}

	private static String server() {
		return System.getProperty(SERVER_SETTING, "localhost:8088");
	}

	static String serverHost() {
		return server().substring(0, server().lastIndexOf(':'));
	}

	static int serverPort() {
		return Integer.parseInt(server().substring(server().lastIndexOf(':') + 1));
	}

	@Override
	public String getContentServer() {
		return serverHost();
	}

	@Override
	public synchronized HttpClient getHttpClient() {
		DefaultHttpClient client = (DefaultHttpClient) super.getHttpClient();
		client.setRoutePlanner((target, request, context) -> new HttpRoute(
				new HttpHost(serverHost(), serverPort(), "http")));
		return client;
	}
}
