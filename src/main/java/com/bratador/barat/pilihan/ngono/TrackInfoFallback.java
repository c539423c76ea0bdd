package com.bratador.barat.pilihan.ngono;

final class TrackInfoFallback implements Runnable
{
	final Audio617540 outer;
	final AudioItem item;
	TrackInfoFallback(Audio617540 activity, AudioItem aItem)
	{
		outer = activity;
		item = aItem;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.destroyTrackInfoDialog();
		// Here the dialog is created before the fields are set, unlike the info listener.
		outer.createTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.maybeAdjustHorizontalAlignment();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
