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
		// The progress dialog is dismissed before the info dialog is shown, and the old info
		// dialog is torn down so it is rebuilt from the fields set below.
		outer.removeDialog(Audio617540.DIALOG_TRACK_INFO_PROGRESS);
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
		outer.showDialog(Audio617540.DIALOG_TRACK_INFO);
	}
}
