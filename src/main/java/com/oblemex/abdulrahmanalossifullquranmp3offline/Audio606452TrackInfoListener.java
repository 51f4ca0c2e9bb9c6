/*
 * Handles a tag lookup result for one item on Audio606452. It removes dialog 3, resets the state
 * and fills the trackInfo fields from the item and the result. It then refreshes the views and
 * raises showingTrackInfo, and only after that prepares and shows dialog 2.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * Adapter class for receiving track info.  Displays track info dialog.
 */
final class Audio606452TrackInfoListener implements TrackInfoListener
{
// Data.

	/**
	 * Reference to enclosing object.
	 */
	final Audio606452 fx;

	/**
	 * Playlist item for which track info was received.
	 */
	final AudioItem item;

// Constructors.

	/**
	 * Create adapter object.
	 *
	 * @param fx Reference to enclosing object.
	 * @param item Playlist item for which track info was received.
	 */
	Audio606452TrackInfoListener(Audio606452 fx, AudioItem item)
	{
		this.fx = fx;
		this.item = item;
	}

// Methods.

	/**
	 * Display new track info dialog.
	 *
	 * @param trackInfo Track info object.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		fx.removeDialog(3);
		fx.resetInfoState();
		// The title and description always come from the item; only artist, album and year depend
		// on the track info.
		fx.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			fx.trackInfoArtist = trackInfo.artist;
			fx.trackInfoAlbum = trackInfo.album;
			fx.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result blanks these fields, so the dialog never shows values left over from
			// an earlier track.
			fx.trackInfoArtist = "";
			fx.trackInfoAlbum = "";
			fx.trackInfoYear = "";
		}

		fx.trackInfoShoutcast = "";
		fx.trackInfoDescription = item.description;
		// Called once every field above is set, so any new field assignment has to stay above this
		// call.
		fx.updateInfoViews();
		fx.showingTrackInfo = true;
		// Runs last before showDialog(2), after the flag is raised; the empty-dialog task instead
		// calls it straight after resetInfoState.
		fx.prepareInfoDialog();
		fx.showDialog(2);
	}
} // class Audio606452TrackInfoListener
