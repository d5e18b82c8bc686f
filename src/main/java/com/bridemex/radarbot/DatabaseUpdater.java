/*
 * Downloads the radar database for ThemeUtils.country from Firebase Storage and installs it. The
 * constructor logs an analytics event and, only for a BaseActivity context, prepares a
 * non-cancelable dialog on a 0 to 100 scale. downloadDatabase shows that dialog, writes the file
 * under a .tmp name and updates the dialog as bytes arrive. On success the file is renamed to its
 * final name, the date string is stored under RadarDatabase.dbVersionPrefKey, the database is
 * reloaded and the tracker's start position cleared before the handler hears of it.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.ui.ProgressDialog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;

import java.io.File;

/**
 * Downloads the radar database file into ThemeUtils.dbDirectory and reports the outcome to
 * the handler: what 0 when the download completes, what 2 when it fails.
 */
public class DatabaseUpdater
{
	private static final String logTag = "a0";
	
	/**
	 * May be null, in which case the outcome is not reported.
	 */
	private Handler handler;
	/**
	 * Stays null unless the context is a BaseActivity; the dismiss calls in the listeners sit in
	 * try blocks.
	 */
	private ProgressDialog progressDialog;
	private BaseActivity activity;
	private Context context;


	static String getLogTag(){
		return logTag;
	}
	
	public DatabaseUpdater(Context context, Handler handler){
		this.handler = handler;
		this.context = context;

		// Logged on every construction, before any download starts.
		AnalyticsEvents.logEvent(context, "updateDatabase", 3);
		
		if (context instanceof BaseActivity) {
			activity = (BaseActivity)context;
		}

		if (activity != null) {
			progressDialog = new ProgressDialog(this.context);
			progressDialog.setIconResource(R.drawable.i_actualizando_base_de_datos);
			progressDialog.setTitleText(this.context.getString(R.string.actualizando_bd));
			progressDialog.setMessageText(this.context.getString(R.string.wait));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.setMax(100);
		}
	}

	private boolean isActivityAlive() {
		return activity != null && !activity.isFinishing() && !activity.hasBeenDestroyed();
	}

	public void downloadDatabase() {
		// Shown only while the activity lives; a failing show is swallowed and the download still
		// runs.
		if (isActivityAlive()) {
			try {
				progressDialog.show();
			} catch (Exception ex) { }
		}

		FirebaseStorage storage = FirebaseStorage.getInstance("gs://storage-bucket.example");
		// Retries stop after 10 000 ms, and the task then fails.
		storage.setMaxDownloadRetryTimeMillis(10000L);

		// Example: a country value of es gives radars_v2/radars_es.db.
		String path = "radars_v2/radars_" + ThemeUtils.country + ".db";
		StorageReference storageReference = storage.getReference().child(path);
		try {
			final String fileName = RadarDatabase.currentFileName();
			// Downloading to a .tmp name leaves the current database file untouched until the
			// download succeeds.
			File targetPath = new File(ThemeUtils.dbDirectory, fileName + ".tmp");

			FileDownloadTask task = storageReference.getFile(targetPath);
			task.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
				@Override
				public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
					CrashLog.CrashlyticsLog.log(getLogTag(), "onSuccess");

					// Rebuilds the .tmp and final names from RadarDatabase.currentFileName().
					String fileName = RadarDatabase.currentFileName();
					File targetFile = new File(ThemeUtils.dbDirectory, fileName + ".tmp");
					File saveFile = new File(ThemeUtils.dbDirectory, fileName);
					targetFile.renameTo(saveFile);

					try { progressDialog.dismiss(); } catch (Exception ex) { }

					String dateStr = RadarDatabase.currentDateString();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					// Preference, reload and tracker reset all happen before the handler is told,
					// so whatever it triggers sees the new database.
					prefs.edit().putString(RadarDatabase.dbVersionPrefKey, dateStr).apply();
					RadarDatabase.reload();
					if (GPSTracker.instance != null)
						GPSTracker.instance.clearStartPosition();

					if (handler != null) {
						handler.sendEmptyMessage(0);
					}
				}
			});

			task.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					CrashLog.CrashlyticsLog.log(getLogTag(), "onFailure");
					CrashLog.logException(e);

					try { progressDialog.dismiss(); } catch (Exception ex) { }

					// Defaults to what 2. For a StorageException, arg1, arg2 and obj carry the error
					// code, the HTTP code and the message.
					Message msg = new Message();
					msg.what = 2;
					if (e instanceof StorageException) {
						StorageException storageException = (StorageException)e;
						msg.arg1 = storageException.getErrorCode();
						msg.arg2 = storageException.getHttpResultCode();
						msg.obj = storageException.getMessage();
						switch (storageException.getErrorCode()) {
							case StorageException.ERROR_RETRY_LIMIT_EXCEEDED:
								break;
							default:
								msg.what = 2;
						}
					}

					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			});

			task.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
				@Override
				public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
					// Progress only reaches the dialog of a live activity; errors here are
					// printed, not passed on.
					if (isActivityAlive()) {
						try {
							// A negative total skips the update. Otherwise 512 of 2048 bytes give
							// 25.
							if (taskSnapshot.getTotalByteCount() < 0)
								return;
							double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
							progressDialog.setProgress((int) progress);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			});
		} catch (Exception ex) {
			// A synchronous failure while starting the download is reported with the same what 2
			// as an asynchronous one, but without error details.
			CrashLog.CrashlyticsLog.log(logTag, "exception");
			CrashLog.logException(ex);

			if (progressDialog != null)
				progressDialog.dismiss();
			if (handler != null)
				handler.sendEmptyMessage(2);
		}
	}
}
