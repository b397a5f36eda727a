/*
 * Runs a single APK download. downloadAPK shows a start notification and runs SimpleDownloadTask
 * on a new thread. This object is the task's listener, so it turns the task's error, progress and
 * completion callbacks into notification updates and one onFinish result for the caller. A static
 * flag blocks a second download from any instance until the current one ends in error or
 * completion.
 */
package com.bellezo.wp.main.versionupdate;

import android.content.Context;

import java.io.File;

public class ApkDownloader implements SimpleDownloadListener {

	public interface ApkDownloadListener {

		/**
		 * 下载完成后调用 <br>
		 * 
		 * @param isSuccess
		 *            是否下载成功
		 */
		void onFinish(boolean isSuccess);
	}

	public static final String UPDATE_APKNAME = "bigapp.apk";

	private File mTargetFile;
	/**
	 * Static, so every ApkDownloader shares it; it is set before the thread starts and cleared
	 * only in onError and onComplete.
	 */
	private static boolean mDownloading = false;
	private SimpleDownloadTask mDownloadTask;
	private ApkDownloadListener mApkDownloadListener;
	private static final int NOTIFY_ID = 8001;
	private String mNotificationTitle;
	private DownloadNotification mNotification;

	public ApkDownloader(Context context, File targetFile, String notiTitle,
			ApkDownloadListener l) {
		mApkDownloadListener = l;
		mTargetFile = targetFile;
		mNotificationTitle = notiTitle;
		mDownloadTask = new SimpleDownloadTask();
		mDownloadTask.setListener(this);
		mNotification = new DownloadNotification(context, targetFile);
	}

	public void downloadAPK(String url, String md5) {

		if (mDownloading)
			return;
		mDownloading = true;
		mNotification.setTitle(mNotificationTitle).notifyStartDownload(
				NOTIFY_ID);

		new Thread() {
			public void run() {
				// This check runs on the worker thread, so a null or empty URL reports failure
				// through onError, which also clears the busy flag, and never reaches the task.
				if (url == null || url.length() == 0) {
					onError(SimpleDownloadTask.STATE_FAILED);
					return;
				}
				mDownloadTask.download(url, mTargetFile, md5);
			};
		}.start();
	}

	@Override
	public void onError(int error) {
		mNotification.notifyFail(NOTIFY_ID);
		if (mApkDownloadListener != null)
			mApkDownloadListener.onFinish(false);
		mDownloading = false;
	}

	@Override
	public void onUpdateProgress(int percent) {
		// The task already reports a percentage, so max is fixed at 100; a callback of 42 shows as
		// 42%.
		mNotification.updateProgress(NOTIFY_ID, 100, percent);
	}

	@Override
	public void onComplete() {
		mNotification.notifyComplete(NOTIFY_ID, "");
		if (mApkDownloadListener != null)
			mApkDownloadListener.onFinish(true);
		mDownloading = false;
	}

}
