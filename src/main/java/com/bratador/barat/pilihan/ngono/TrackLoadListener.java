package com.bratador.barat.pilihan.ngono;

final class TrackLoadListener implements ShoutcastInfoTask.Listener
{
	final Audio617540 outer;
	final AudioItem item;
	TrackLoadListener(Audio617540 activity, AudioItem aItem)
	{
		outer = activity;
		item = aItem;
	}
	@Override
	public final void onLoaded(StreamMetadata loaded)
	{
		outer.showTrackInfo(item, loaded);
	}
	@Override
	public final void onError(String uri, int error)
	{
		// Only error codes -1 and -3 keep the stream's URI on the activity; other codes are
		// ignored.
		if((error == -3) || (error == -1))
			outer.lastBadHtml = uri;
	}
}
