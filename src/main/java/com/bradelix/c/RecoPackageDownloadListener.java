/*
 * RecoPackageDownloader posts at most one of success or fail per download, on the main thread.
 */
package com.bradelix.c;

/**
 * Told how the download of target packages by RecoPackageDownloader went, and when the preview
 * is ready.
 */
public interface RecoPackageDownloadListener {
	void onRecoPackageDownloadSuccess();

	void onRecoPackageDownloadFail();

	void onPreviewInitial();
}
