/*
 * Download callback created per request, so each result stays paired with its own AudioItem when
 * it reaches Audio606541.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

// **************************************
//
//   Inner classes for callbacks
// 
// **************************************

final class Audio606541DownloadListener
	implements MetadataTask.DownloadCallback
{
	final Audio606541 activity;
	final AudioItem item;
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		// Hands the result to the enclosing activity together with the item it was requested for.
		this.activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the message. Other error codes are ignored.
		if(i == -3 || i == -1)
			this.activity.lastBadHtml = s;
	}

	/**
	 * Both fields are final, so a listener is never reused for another item or activity.
	 */
	Audio606541DownloadListener(Audio606541 audio606541, AudioItem audioitem)
	{
		this.activity = audio606541;
		
		this.item = audioitem;
	}

}
