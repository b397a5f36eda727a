/*
 * Exercises ApkDownloader and SimpleDownloadTask under Robolectric against a local HTTP server,
 * and an HTTPS server using the server.p12 key, both serving a fixed 3000-byte payload. Most tests
 * go through download(), which waits for ApkDownloader's callback and then for its static
 * mDownloading flag to clear, so one download never overlaps the next; tearDown repeats that wait.
 * The handler counts every request, and /slow works with two latches so stopSlowDownload can stop
 * a transfer partway through the body. Results are checked on the saved file, the notification
 * text and the started installer intent.
 */
package com.bellezo.wp.main.versionupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.bellezo.wpmain.lib_base.R;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * MD5 must be the digest of exactly this array, because the success cases compare the download
	 * against it.
	 */
	private static final byte[] APK = new byte[3000];
	private static final String MD5 = "a216503cb86d01a23e71e047d4ccf001";

	static {
		// Bytes cycle through 0..250, so index 251 wraps back to 0.
		for (int i = 0; i < APK.length; i++)
			APK[i] = (byte) (i % 251);
	}

	private Application app;
	private File target;
	private HttpServer server;
	private String url;
	/**
	 * Incremented on the server thread for every request; reusesExistingFileWithoutRequest expects
	 * it to stay 0.
	 */
	private int requests;
	/**
	 * slowSent opens once /slow has flushed its first 1024 bytes; slowRelease lets the handler
	 * send the rest, waiting up to 10 seconds.
	 */
	private final CountDownLatch slowSent = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);

	/** /app.apk: the update; /slow: holds the rest of its body until released; /empty: no body; else 404. */
	private final HttpHandler handler = ex -> {
		requests++;
		String path = ex.getRequestURI().getPath();
		if (path.equals("/app.apk")) {
			ex.sendResponseHeaders(200, APK.length);
			ex.getResponseBody().write(APK);
		} else if (path.equals("/slow")) {
			// Declares 65536 bytes but sends only 1024 before blocking, so the client is left
			// mid-body; write errors after the client goes away are ignored.
			ex.sendResponseHeaders(200, 65536);
			OutputStream out = ex.getResponseBody();
			out.write(new byte[1024]);
			out.flush();
			slowSent.countDown();
			try {
				slowRelease.await(10, TimeUnit.SECONDS);
				out.write(new byte[65536 - 1024]);
			} catch (InterruptedException | IOException e) {
			}
		} else {
			// Length -1 means no body: /empty answers 200 with nothing, and every other path
			// answers 404.
			ex.sendResponseHeaders(path.equals("/empty") ? 200 : 404, -1);
		}
		ex.close();
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		target = new File(app.getCacheDir(), ApkDownloader.UPDATE_APKNAME);
		// Port 0 lets the system pick a free port, which is read back to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() throws Exception {
		server.stop(0);
		// Waits for the static busy flag so a download still running cannot carry into the next
		// test.
		awaitIdle();
	}

	@Test
	public void httpDownloadSavesFileNotifiesAndOpensInstaller() throws Exception {
		assertTrue(download(url + "/app.apk", MD5));
		assertArrayEquals(APK, Files.readAllBytes(target.toPath()));
		assertEquals(app.getString(R.string.z_version_install), shownText());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void httpsDownloadAcceptsSelfSignedServer() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = getClass().getResourceAsStream("/server.p12")) {
			ks.load(in, "password".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "password".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", handler);
		https.start();
		try {
			// Passing requires the client to accept the self-signed certificate loaded from
			// server.p12.
			String secure = "https://localhost:" + https.getAddress().getPort();
			assertTrue(download(secure + "/app.apk", MD5));
			assertArrayEquals(APK, Files.readAllBytes(target.toPath()));
			SimpleDownloadTask task = new SimpleDownloadTask();
			// Reuses /slow over TLS to show that stop also ends a secure transfer.
			stopSlowDownload(task, secure + "/slow");
			assertEquals(SimpleDownloadTask.STATE_STOPPED, task.getState());
		} finally {
			https.stop(0);
		}
	}

	@Test
	public void refusesWrongMd5BadStatusAndEmptyBody() throws Exception {
		// A digest that does not match must fail, leave no saved file and show the fail text.
		assertFalse(download(url + "/app.apk", "0123456789abcdef0123456789abcdef"));
		assertFalse(target.exists());
		assertEquals(app.getString(R.string.z_version_download_fail), shownText());
		assertFalse(download(url + "/missing", MD5));
		assertFalse(download(url + "/empty", MD5));
	}

	@Test
	public void reusesExistingFileWithoutRequest() throws Exception {
		// A file whose MD5 already matches lets ApkDownloader succeed without contacting the
		// server.
		Files.write(target.toPath(), APK);
		assertTrue(download(url + "/app.apk", MD5));
		assertEquals(0, requests);
	}

	@Test
	public void emptyUrlLeavesFailNotification() throws Exception {
		// The callback is null, so there is nothing to wait on and the test polls the busy flag
		// instead.
		new ApkDownloader(app, target, "Update", null).downloadAPK("", MD5);
		awaitIdle();
		assertEquals(app.getString(R.string.z_version_download_fail), shownText());
	}

	@Test
	public void stateTellsHowTheLastDownloadEnded() throws Exception {
		SimpleDownloadTask task = new SimpleDownloadTask();
		int[] completes = new int[1];
		task.setListener(new SimpleDownloadListener() {
			public void onError(int error) {
			}

			public void onUpdateProgress(int percent) {
			}

			public void onComplete() {
				completes[0]++;
			}
		});
		// download runs on this thread here, so the state can be read right after it returns.
		task.download(url + "/app.apk", target, MD5);
		assertEquals(SimpleDownloadTask.STATE_SUCCESS, task.getState());

		stopSlowDownload(task, url + "/slow");
		// Still 1: the stopped /slow download must not call onComplete.
		assertEquals(1, completes[0]);
		assertEquals(SimpleDownloadTask.STATE_STOPPED, task.getState());
	}

	/** Stops a download of /slow once its first bytes are in; the partial file must be gone. */
	private void stopSlowDownload(SimpleDownloadTask task, String slowUrl) throws Exception {
		// Kept apart from target so the earlier full download is not touched.
		File partial = new File(app.getCacheDir(), "partial.apk");
		Thread t = new Thread(() -> task.download(slowUrl, partial, null));
		t.start();
		// stop is issued only after the first bytes arrive, so it hits a transfer in progress.
		assertTrue(slowSent.await(10, TimeUnit.SECONDS));
		task.stop();
		// Unblocks the handler so the server thread can finish its exchange.
		slowRelease.countDown();
		// The join is bounded so the test cannot hang if the download does not end.
		t.join(10000);
		assertFalse(partial.exists());
	}

	private boolean download(String url, String md5) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		boolean[] success = new boolean[1];
		// Single-element arrays let the lambda hand the outcome back to this thread.
		new ApkDownloader(app, target, "Update", ok -> {
			success[0] = ok;
			done.countDown();
		}).downloadAPK(url, md5);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Also waits for the busy flag before returning, so the next call starts on an idle
		// downloader.
		awaitIdle();
		return success[0];
	}

	/** Waits until ApkDownloader takes the next call. */
	private static void awaitIdle() throws Exception {
		// Reads the private static mDownloading by reflection and polls every 50 ms up to 200
		// times, about 10 seconds, before asserting it is false.
		Field downloading = ApkDownloader.class.getDeclaredField("mDownloading");
		downloading.setAccessible(true);
		for (int i = 0; i < 200 && downloading.getBoolean(null); i++)
			Thread.sleep(50);
		assertFalse(downloading.getBoolean(null));
	}

	private String shownText() {
		// Takes the notification with id 8001 and inflates its custom content view to read the
		// text in R.id.percent.
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8001);
		return ((TextView) n.contentView.apply(app, null).findViewById(R.id.percent)).getText().toString();
	}
}
