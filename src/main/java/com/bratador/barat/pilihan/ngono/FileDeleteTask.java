package com.bratador.barat.pilihan.ngono;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells its callback whether it is gone. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// A file that was already missing also counts as success.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// onPostExecute runs on the main thread, so the callback does too.
		callback.onComplete(success);
	}
}
