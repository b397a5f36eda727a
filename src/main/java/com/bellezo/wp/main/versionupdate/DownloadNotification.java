/*
 * Builds and posts a custom-layout download notification whose content is held in mutable fields.
 * The chained setters only change those fields, and nothing appears until notify rebuilds a
 * Notification and RemoteViews from them and posts it under the given id. A download steps through
 * notifyStartDownload, updateProgress, and then notifyComplete or notifyFail, and each of these
 * resets icon, text, progress and flags before posting. Completion also starts the install intent
 * built for the file passed to the constructor.
 */
package com.bellezo.wp.main.versionupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.bellezo.wpmain.lib_base.R;

import java.io.File;

public class DownloadNotification {

	private String mText;
	private String mTitle;
	private int mIconId;

	private int mMax;
	private int mProgress;

	private int mFlags;
	private Context mContext;
	private NotificationManager mNM;
	private PendingIntent mContentIntent;
	private boolean mDone;
	private PendingIntent mDownloadingIntent;
	private Intent mInstallIntent;
	/**
	 * Fixed at construction, so every repost under the same id keeps one timestamp.
	 */
	private long mWhen;

	public DownloadNotification(Context context, File saveFile) {

		mInstallIntent = getInstallLatestVersionApk(saveFile);
		mContext = context;
		mNM = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mIconId = android.R.drawable.stat_sys_download;
		mMax = 0;
		mProgress = 0;

		Intent intent = new Intent();
		// The in-progress content intent wraps an empty Intent, so tapping during a download
		// carries no action or component.
		mDownloadingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mDone = false;

		mWhen = System.currentTimeMillis();
	}

	/**
	 * @param title
	 *            标题 （可为任意非空String）
	 */
	public DownloadNotification setTitle(String title) {
		mTitle = title;
		return this;
	}

	public DownloadNotification setIcon(int iconId) {
		mIconId = iconId;
		return this;
	}

	public DownloadNotification setProgress(int max, int progress) {
		this.mMax = max;
		this.mProgress = progress;

		// With max 0 the text stays as it was, which lets notifyComplete and notifyFail keep their
		// text while zeroing the bar; otherwise max 100 and progress 37 give "37%".
		if (max != 0)
			mText = (progress * 100 / max) + "%";

		return this;
	}

	public DownloadNotification setOngoing(boolean ongoing) {
		setFlag(Notification.FLAG_ONGOING_EVENT, ongoing);
		return this;
	}

	public DownloadNotification setContentIntent(PendingIntent contentIntent) {
		mContentIntent = contentIntent;
		return this;
	}

	public DownloadNotification setAutoCancel(boolean autoCancel) {
		setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
		return this;
	}

	public DownloadNotification setText(String text) {
		mText = text;
		return this;
	}

	public void updateProgress(int notification, int max, int progress) {
		setProgress(max, progress).notify(notification);
	}

	public void notifyStartDownload(int notification) {
		mDone = false;
		// Ongoing keeps the notification from being swiped away during the download; progress 0
		// also makes the bar indeterminate in notify.
		setContentIntent(mDownloadingIntent).setProgress(100, 0)
				.setOngoing(true).notify(notification);
	}

	public void notifyComplete(int notification, String info) {
		mDone = true;
		setIcon(android.R.drawable.stat_sys_download_done).setText(info)
				.setProgress(0, 0).setOngoing(false).notify(notification);
	}

	public void notifyFail(int notification) {
		mDone = false;
		setIcon(android.R.drawable.stat_sys_download_done).setText(
				mContext.getString(R.string.z_version_download_fail))
				.setProgress(0, 0).setOngoing(false).setAutoCancel(true)
				.notify(notification);
	}

	public void notify(int notification) {
		Notification n = new Notification();
		n.icon = mIconId;
		n.tickerText = mTitle;
		n.contentIntent = mContentIntent;
		n.flags = mFlags;
		n.when = mWhen;

		RemoteViews rv = new RemoteViews(mContext.getPackageName(),
				R.layout.z_notification_download);
		rv.setTextViewText(R.id.title, mTitle);
		rv.setTextViewText(R.id.percent, mText);
		rv.setImageViewResource(R.id.icon, mIconId);
		// The last argument marks the bar indeterminate whenever progress is 0, as at start and
		// after setProgress(0, 0).
		rv.setProgressBar(R.id.progress, mMax, mProgress, mProgress == 0);
		// Only notifyComplete sets mDone, so only then is the percent text replaced by the install
		// prompt, the tap target switched to the install intent, and that intent started right
		// away.
		if (mDone) {
			rv.setTextViewText(R.id.percent,
					mContext.getString(R.string.z_version_install));
			PendingIntent pIntent = PendingIntent.getActivity(mContext, 0,
					mInstallIntent, 0);
			n.contentIntent = pIntent;
			rv.setProgressBar(R.id.progress, 100, 100, mProgress == 100);
			mContext.startActivity(mInstallIntent);
		}
		n.contentView = rv;

		mNM.notify(notification, n);
	}

	public void cancel(int notification) {
		mNM.cancel(notification);
	}

	private void setFlag(int mask, boolean value) {
		if (value)
			mFlags |= mask;
		else
			mFlags &= ~mask;
	}

	private Intent getInstallLatestVersionApk(File saveFile) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(saveFile),
				"application/vnd.android.package-archive");
		return intent;
	}
}
