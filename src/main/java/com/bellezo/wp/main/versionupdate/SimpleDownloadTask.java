/*
 * Downloads a URL into a file on the calling thread. An existing file is reused when it already
 * matches the expected MD5, and partial or mismatched output is deleted. Plain URLs go through
 * HttpURLConnection and https URLs through a shared Apache HttpClient. Both paths stream in 1 KB
 * chunks, poll the stop flag between reads and throttle progress callbacks. Both end in setState,
 * which records the final state and maps it to onComplete or onError on the listener.
 */
package com.bellezo.wp.main.versionupdate;

import android.text.TextUtils;
import android.util.Log;

import com.bellezo.wpmain.util.ZMd5Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SimpleDownloadTask {

	public final static int STATE_SUCCESS = 0;
	public final static int STATE_STOPPED = 1;
	public final static int STATE_FAILED = 2;

	/**
	 * Reset to false at the start of each download, so a stop() issued before download begins has
	 * no effect; stop() from another thread ends the read loop at the next chunk.
	 */
	private boolean mStopped = false;
	private int mState = STATE_FAILED;
	private SimpleDownloadListener mListener;
	private static final long UPDATE_INTERVAL = 2000;
	/**
	 * Static and created lazily on the first https download, so all tasks share one client and its
	 * connection pool.
	 */
	private static DefaultHttpClient mHttpClient;

	public void setListener(SimpleDownloadListener l) {
		mListener = l;
	}

	public int getState() {
		return mState;
	}

	public void download(String url, File saveFile, String filemd5) {
		Log.e("", "alex download url = " + url);
		// The scheme check is case-sensitive, and only this exact prefix takes the HttpClient
		// path.
		if (url.startsWith("https:")) { // 若是https请求，换用httpclient下载。
			downloadHttps(url, saveFile, filemd5);
		} else {
			mStopped = false;
			InputStream in = null;
			FileOutputStream fos = null;
			try {
				if (saveFile.exists()) { // 文件已存在，检查文件是否正确
					// With an empty expected MD5, an existing file is never reused; it is deleted
					// and fetched again.
					if (!TextUtils.isEmpty(filemd5)
							&& filemd5.equals(ZMd5Tool
									.Md5ByFile(saveFile))) { // 新版本和原版本相同
						setState(STATE_SUCCESS);
						return;
					} else { // 删除原文件
						saveFile.delete();
					}
				}
				URL downloadUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) downloadUrl
						.openConnection();
				conn.setConnectTimeout(20 * 1000);

				conn.connect();
				int httpCode = conn.getResponseCode();
				if (httpCode != HttpURLConnection.HTTP_OK) {
					setState(STATE_FAILED);
					return;
				}

				int length = conn.getContentLength();
				// A missing or unknown length (-1) fails here, because progress is computed
				// against it.
				if (length < 1) {
					setState(STATE_FAILED);
					return;
				}

				in = conn.getInputStream();
				fos = new FileOutputStream(saveFile);

				int len;
				int totalLen = 0;
				long lastUpdateTime = System.currentTimeMillis();
				byte[] buf = new byte[1024];
				while ((!mStopped) && ((len = in.read(buf, 0, buf.length)) != -1) ) {
					fos.write(buf, 0, len);
					fos.flush();

					totalLen += len;

					// Progress is reported at most once per UPDATE_INTERVAL (2000 ms), so a fast
					// download may reach onComplete with no progress call.
					if (System.currentTimeMillis() - lastUpdateTime > UPDATE_INTERVAL) {
						if (mListener != null) {
							// Multiplying as a long avoids int overflow: 30,000,000 bytes times
							// 100 exceeds the int range, while 512,000 of 2,048,000 bytes yields
							// 25.
							mListener.onUpdateProgress((int) (100L * totalLen / length));
						}
						lastUpdateTime = System.currentTimeMillis();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				setState(STATE_FAILED);
				return;
			} finally {
				// The streams are closed before the checks below, so the MD5 is computed over a
				// fully written file; close failures are ignored.
				try {
					if (fos != null) {
						fos.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
				}
			}

			// A stop leaves a partial file, so it is deleted; STATE_STOPPED triggers neither
			// listener callback.
			if (mStopped) {
				if (saveFile.exists()) {
					saveFile.delete();
				}
				setState(STATE_STOPPED);
				return;
			}
			if (!mStopped && !matchesMd5(saveFile, filemd5)) {
				if (saveFile.exists()) {
					saveFile.delete();
				}
				setState(STATE_FAILED);
				return;
			}
			setState(STATE_SUCCESS);
		}
	}

	public void stop() {
		mStopped = true;
	}

	private void setState(int state) {
		mState = state;
		if (mListener != null) {
			// STATE_FAILED and any higher value go to onError, STATE_SUCCESS goes to onComplete,
			// and STATE_STOPPED only updates mState.
			if (state >= STATE_FAILED) {
				mListener.onError(state);
			} else if (state == STATE_SUCCESS) {
				mListener.onComplete();
			}
		}
	}

	private boolean matchesMd5(File file, String md5) {
		// No expected MD5 means any downloaded content is accepted; an exception while hashing
		// counts as a mismatch.
		if (TextUtils.isEmpty(md5)) {
			return true;
		}
		try {
			return md5.equals(ZMd5Tool.Md5ByFile(file));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private DefaultHttpClient createHttpsClient() throws Exception {
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		MySSLSocketFactory sf = new MySSLSocketFactory();

		// Only https on port 443 is registered, so this client serves just the URLs that download
		// routes here.
		supportedSchemes.register(new Scheme("https", sf, 443));
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, 1000 * 10);
		HttpConnectionParams.setSoTimeout(httpParams, 1000 * 60);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		// Redirects are not followed, so a 3xx response fails the status check in downloadHttps.
		HttpClientParams.setRedirecting(httpParams, false);
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(
				httpParams, supportedSchemes);
		return new DefaultHttpClient(ccm, httpParams);
	}

	private void downloadHttps(String url, File saveFile, String filemd5) {
		mStopped = false;
		InputStream instream = null;
		FileOutputStream fos = null;
		try {
			if (saveFile.exists()) { // 文件已存在，检查文件是否正确
				if (!TextUtils.isEmpty(filemd5)
						&& filemd5.equals(ZMd5Tool
								.Md5ByFile(saveFile))) { // 新版本和原版本相同
					setState(STATE_SUCCESS);
					return;
				} else { // 删除原文件
					saveFile.delete();
				}
			}
			if (mHttpClient == null) {
				mHttpClient = createHttpsClient();
			}
			// Pooled connections whose keep-alive has expired are dropped before each reuse of the
			// shared client.
			mHttpClient.getConnectionManager().closeExpiredConnections();
			HttpResponse response;
			HttpGet get = new HttpGet(url);
			response = mHttpClient.execute(get);
			Log.e("",
					"alex download https statusCode = "
							+ response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// The request is aborted instead of its body being read, which frees the
				// connection for the pooled client.
				get.abort();
				setState(STATE_FAILED);
				return;
			}

			final HttpEntity httpEntity = response.getEntity();
			long length = httpEntity.getContentLength();
			if (length < 1) {
				get.abort();
				setState(STATE_FAILED);
				return;
			}

			instream = httpEntity.getContent();
			fos = new FileOutputStream(saveFile);

			int len;
			int totalLen = 0;
			long lastUpdateTime = System.currentTimeMillis();
			byte[] buf = new byte[1024];
			while ((!mStopped) && ((len = instream.read(buf, 0, buf.length)) != -1) ) {
				fos.write(buf, 0, len);
				fos.flush();

				totalLen += len;

				if (System.currentTimeMillis() - lastUpdateTime > UPDATE_INTERVAL) {
					if (mListener != null) {
						mListener.onUpdateProgress((int) (100L * totalLen / length));
					}
					lastUpdateTime = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			setState(STATE_FAILED);
			return;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (instream != null) {
					instream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (mStopped) {
			if (saveFile.exists()) {
				saveFile.delete();
			}
			setState(STATE_STOPPED);
			return;
		}
		if (!mStopped && !matchesMd5(saveFile, filemd5)) {
			if (saveFile.exists()) {
				saveFile.delete();
			}
			setState(STATE_FAILED);
			return;
		}
		setState(STATE_SUCCESS);
	}
}
