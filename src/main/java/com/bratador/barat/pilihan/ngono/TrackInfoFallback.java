/*
 * Shows the track-info dialog with the item's title and description and blank artist, album, year
 * and Shoutcast fields. The old dialog is destroyed before the fields change and rebuilt only
 * after they are set, so it shows the new values.
 */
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
		outer.removeDialog(Audio617540.DIALOG_TRACK_INFO_PROGRESS);
		outer.destroyTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.maybeAdjustHorizontalAlignment();
		outer.showingTrackInfo = true;
		// As in the info listener, the dialog is created after the fields are filled.
		outer.createTrackInfoDialog();
		outer.showDialog(Audio617540.DIALOG_TRACK_INFO);
	}
}
