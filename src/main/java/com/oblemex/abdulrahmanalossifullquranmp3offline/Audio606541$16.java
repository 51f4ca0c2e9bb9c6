package com.oblemex.abdulrahmanalossifullquranmp3offline;

// **************************************
//
//   Inner classes for callbacks
// 
// **************************************

final class Audio606541$16
	implements Downloader.DownloadCallback
{
	final Audio606541 this$0;
	final AudioItem item;
	
	@Override
	public final void onResult(DownloadResult downloadResult)
	{
		// Hands the result to the enclosing activity together with the item it was requested for.
		Audio606541.access$3300(this.this$0, item, downloadResult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the message. Other error codes are ignored.
		if(i == -3 || i == -1)
			this.this$0.lastBadHtml = s;
	}

	Audio606541$16(Audio606541 audio606541, AudioItem audioitem)
	{
		this.this$0 = audio606541;
		
		this.item = audioitem;
	}

}
