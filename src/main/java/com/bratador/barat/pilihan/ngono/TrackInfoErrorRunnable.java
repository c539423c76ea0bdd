package com.bratador.barat.pilihan.ngono;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio617540 outer;
	TrackInfoErrorRunnable(Audio617540 activity)
	{
		outer = activity;
	}
	@Override
	public final void run()
	{
		// The progress dialog is dismissed before the error toast appears.
		outer.removeDialog(Audio617540.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(
			outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
