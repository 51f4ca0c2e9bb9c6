package com.oblemex.abdulrahmanalossifullquranmp3offline;

// Listen for track downloads
final class TrackDownloadListener implements MetadataTask.DownloadCallback {		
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
	 * @see com.oblemex.abdulrahmanalossifullquranmp3offline.MetadataTask$DownloadCallback#onStreamInfo(com.oblemex.abdulrahmanalossifullquranmp3offline.StreamInfo)
	 */
	@Override
	public final void onStreamInfo(StreamInfo result) {
		// Handle async download stuff
		parent.showTrackInfo(item, result);
	}

	/* (non-Javadoc)
	 * @see com.oblemex.abdulrahmanalossifullquranmp3offline.MetadataTask$DownloadCallback#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String link, int statusCode) {
		// Remember the link for the -3 and -1 error codes
		if (statusCode == -3 || statusCode == -1) {
			// Only codes -3 and -1 keep the link; other codes are dropped, and onStreamInfo
			// is not called from here.
			parent.lastBadHtml = link;
		}
	}
	
	private final Audio606457 parent;
	private final AudioItem item;

}
