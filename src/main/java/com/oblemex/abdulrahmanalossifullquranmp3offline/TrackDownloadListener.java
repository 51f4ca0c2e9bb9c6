package com.oblemex.abdulrahmanalossifullquranmp3offline;

// Listen for track downloads
final class TrackDownloadListener implements Downloader.DownloadListener {		
	/**
	 * Each listener is bound to one item, so the parent knows which item a finished download
	 * belongs to.
	 */
	TrackDownloadListener(Audio606457 parent,
						   AudioItem item) {
		this.parent = parent;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.oblemex.abdulrahmanalossifullquranmp3offline.Downloader$DownloadListener#onDownloadFinished(com.oblemex.abdulrahmanalossifullquranmp3offline.DownloadResult)
	 */
	@Override
	public final void onDownloadFinished(DownloadResult result) {
		// Handle async download stuff
		parent.onDownloadFinished(item, result);
	}

	/* (non-Javadoc)
	 * @see com.oblemex.abdulrahmanalossifullquranmp3offline.Downloader$DownloadListener#onDownloadError(java.lang.String, int)
	 */
	@Override
	public final void onDownloadError(String link, int statusCode) {
		// Remember the link for the -3 and -1 error codes
		if (statusCode == -3 || statusCode == -1) {
			// Only codes -3 and -1 keep the link; other codes are dropped, and onDownloadFinished
			// is not called from here.
			parent.lastBadHtml = link;
		}
	}
	
	private final Audio606457 parent;
	private final AudioItem item;

}
