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
		// Dialog 3 is dismissed before the error toast appears.
		outer.removeDialog(3);
		Toast.makeText(
			outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
