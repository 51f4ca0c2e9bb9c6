/*
 * Runnable that opens dialog 2 for an item on Audio606452 with no lookup result. Dialog 3 is
 * removed, the state is reset and the dialog prepared. The item's title and description and empty
 * tag fields are then set and shown.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * Runnable class for displaying empty track info dialog.
 */
final class Audio606452ShowTrackInfoTask implements Runnable
{
// Data.

	/**
	 * Reference to enclosing object.
	 */
	final Audio606452 fx;

	/**
	 * Playlist item for which track info was sought.
	 */
	final AudioItem item;

// Constructors.

	/**
	 * Create runnable object.
	 *
	 * @param fx Reference to enclosing object.
	 * @param item Playlist item for which track info was sought.
	 */
	Audio606452ShowTrackInfoTask(Audio606452 fx, AudioItem item)
	{
		this.fx = fx;
		this.item = item;
	}

// Methods.

	/**
	 * Display empty track info dialog.
	 */
	@Override
	public final void run()
	{
		fx.removeDialog(3);
		fx.resetInfoState();
		// Runs before the fields are set, the reverse of the listener, which calls it after
		// updateInfoViews.
		fx.prepareInfoDialog();
		// These are the same values the listener sets for null track info, so this dialog also
		// shows no earlier track's details.
		fx.trackInfoTitle = item.title;
		fx.trackInfoArtist = "";
		fx.trackInfoAlbum = "";
		fx.trackInfoYear = "";
		fx.trackInfoShoutcast = "";
		fx.trackInfoDescription = item.description;
		fx.updateInfoViews();
		fx.showingTrackInfo = true;
		fx.showDialog(2);
	}
} // class Audio606452ShowTrackInfoTask
