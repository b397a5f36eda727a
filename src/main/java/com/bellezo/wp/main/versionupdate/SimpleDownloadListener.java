/*
 * Callbacks SimpleDownloadTask invokes synchronously on the thread running download.
 */
package com.bellezo.wp.main.versionupdate;

public interface SimpleDownloadListener {
	void onError(int error);
	void onUpdateProgress(int percent);
	void onComplete();
}
