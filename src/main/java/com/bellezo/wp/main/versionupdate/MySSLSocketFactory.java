/*
 * Builds an Apache HttpClient socket factory whose TLS context accepts any server certificate
 * chain and whose host-name check allows every host. The constructor must finish setting up
 * mSslContext before createSocket is used, because every socket is drawn from that one context.
 */
package com.bellezo.wp.main.versionupdate;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 接受更新服务器的证书（包括自签名证书），不校验主机名。
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	private SSLContext mSslContext = SSLContext.getInstance("TLS");

	public MySSLSocketFactory() throws Exception {
		super((KeyStore) null);
		// Both check methods return without throwing, so every chain passes; the accepted-issuer
		// list is empty.
		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain,
					String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain,
					String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		// No key managers and the default random source are passed; only the trust manager above
		// is set.
		mSslContext.init(null, new TrustManager[] { tm }, null);
		setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
	}

	@Override
	public Socket createSocket() throws IOException {
		return mSslContext.getSocketFactory().createSocket();
	}
}
