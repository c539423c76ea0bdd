package com.bratador.barat.pilihan.ngono;

final class TrackInfoListener implements TrackInfoCallback
{
	final Audio617540 outer;
	final AudioItem item;
	TrackInfoListener(Audio617540 activity, AudioItem aItem)
	{
		outer = activity;
		item = aItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is dismissed before dialog 2 is shown, and the old track info dialog is torn
		// down so it is rebuilt from the fields set below.
		outer.removeDialog(3);
		outer.destroyTrackInfoDialog();
		outer.trackInfoTitle = item.title;

		// A null result still shows the dialog, with blank artist, album and year.
		if(info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.maybeAdjustHorizontalAlignment();
		outer.showingTrackInfo = true;
		// The dialog is created after the fields are filled so it picks up the new values.
		outer.createTrackInfoDialog();
		outer.showDialog(2);
	}
}
