/*
 * Adapter from a metadata request to Audio606452: results go to showStreamInfo, not showTrackInfo,
 * and failures can only write lastStatusHtml, never show anything.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * Adapter class for receiving stream info results.
 */
final class Audio606452DownloadListener implements MetadataTask.DownloadCallback
{
// Data.

	/**
	 * Reference to enclosing object.
	 */
	final Audio606452 fx;

	/**
	 * Item associated with the request.
	 */
	final AudioItem item;

// Constructors.

	/**
	 * Create adapter object.
	 *
	 * @param fx Reference to enclosing object.
	 * @param item Playlist item associated with the request.
	 */
	Audio606452DownloadListener(Audio606452 fx, AudioItem item)
	{
		this.fx = fx;
		this.item = item;
	}

// Methods.

	/**
	 * Handle successful result.
	 *
	 * @param streamInfo Received stream info.
	 */
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		// The item is the one captured at construction, so a late result stays tied to its own
		// request.
		fx.showStreamInfo(item, streamInfo);
	}

	/**
	 * Handle failure.  Only statuses -3 and -1 store the message.
	 *
	 * @param error Error message.
	 * @param errStatus Error status.
	 */
	@Override
	public final void onError(String error, int errStatus)
	{
		switch (errStatus)
		{
			// Any other status leaves lastStatusHtml unchanged, so an earlier message stays in
			// place. Successful results never touch it here; they go to showStreamInfo with the item.
			case -3:
			// Case -3 has no statements of its own and falls through, so both statuses store the
			// message the same way.
			case -1:
				fx.lastStatusHtml = error;
				return;

			default:
				return;
		}
	}
} // class Audio606452DownloadListener
