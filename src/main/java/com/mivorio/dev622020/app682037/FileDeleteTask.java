/*
 * Runs the deletions on the AsyncTask worker thread and hands one overall result to a listener on
 * the main thread.
 */
package com.mivorio.dev622020.app682037;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and reports on the main thread whether
 * all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteListener {
		void onResult(boolean success);
	}

	private final DeleteListener listener;

	public FileDeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A path counts as done when it was deleted or was already missing. Example: a path
			// that never existed makes delete() false, but exists() is false too, so success stays
			// true. With no paths at all the result is true.
			if (!file.delete() && file.exists()) {
				success = false;
			}
		}
		return success;
	}

	@Override protected void onPostExecute(Boolean success) {
		// A null listener simply drops the result.
		if (listener != null) {
			listener.onResult(success);
		}
	}
}
