package com.bradelix.c;

/**
 * Told how the download of target packages by a went, and when the preview is ready.
 */
public interface d {
	void onRecoPackageDownloadSuccess();

	void onRecoPackageDownloadFail();

	void onPreviewInitial();
}
