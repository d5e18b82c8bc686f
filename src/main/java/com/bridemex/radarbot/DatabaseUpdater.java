package com.bridemex.radarbot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.ui.ProgressDialog;

import java.io.File;

/**
 * Downloads the radar database file into ThemeUtils.storageDirectory and reports the outcome to
 * the handler: what 0 when the download completes, what 2 when it fails.
 */
public class DatabaseUpdater
{
	private static final String logTag = "a0";
	
	private Handler handler;
	private ProgressDialog progressDialog;
	private BaseActivity activity;
	private Context context;


	static String getLogTag(){
		return logTag;
	}
	
	/**
	 * progressDialog is created only when context is a BaseActivity, so for any other context, or
	 * null, it stays null.
	 */
	public DatabaseUpdater(Context context, Handler handler){
		this.handler = handler;
		this.context = context;

		AnalyticsEvents.logEvent(context, "updateDatabase", 3);
		
		if (context != null && context instanceof BaseActivity) {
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
		if (activity != null && !activity.isFinishing() && !activity.hasBeenDestroyed())
			return true;
		else
			return false;
	}

	public void downloadDatabase() {
		if (isActivityAlive()) {
			try {
				// A failure to show the dialog is swallowed so the download still starts.
				progressDialog.showProgress();
			} catch (Exception ex) { }
		}

		com.google.firebase.storage.d_2 storage = com.google.firebase.storage.d_2.a("gs://storage-bucket.example");
		storage.a(10000L);

		String path = "radars_v2/radars_" + ThemeUtils.databaseSuffix + ".db";
		com.google.firebase.storage.i storageReference = storage.d().a(path);
		try {
			final String fileName = RadarDatabase.currentFileName();
			// The download goes to a ".tmp" sibling, for a name N to N.tmp, so the current
			// database file stays in place until the transfer completes.
			File targetPath = new File(ThemeUtils.storageDirectory, fileName + ".tmp");

			com.google.firebase.storage.a0 task = storageReference.a(targetPath);
			task.a_6(new c.b.b.b.h.g_2<com.google.firebase.storage.c_2.a_2>() {
				@Override
				public void a(com.google.firebase.storage.c_2.a_2 taskSnapshot) {
					CrashLog.Trace.log(getLogTag(), "onSuccess");

					String fileName = RadarDatabase.currentFileName();
					File targetFile = new File(ThemeUtils.storageDirectory, fileName + ".tmp");
					File saveFile = new File(ThemeUtils.storageDirectory, fileName);
					// Renaming only after completion means the database file is never left half
					// written.
					targetFile.renameTo(saveFile);

					// progressDialog is null when no activity was given; the catch absorbs that as
					// well.
					try { progressDialog.dismiss(); } catch (Exception ex) { }

					String dateStr = RadarDatabase.currentDateString();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					prefs.edit().putString(RadarDatabase.dbVersionPrefKey, dateStr).apply();
					// Order matters: the file is renamed and the version date stored before the
					// reload, and the handler hears of it last.
					RadarDatabase.reload();
					if (GPSTracker.instance != null)
						GPSTracker.instance.clearAlertFlag();

					if (handler != null) {
						handler.sendEmptyMessage(0);
					}
				}
			});

			task.a_8(new c.b.b.b.h.f_2() {
				@Override
				public void a(Exception e) {
					CrashLog.Trace.log(getLogTag(), "onFailure");
					CrashLog.logException(e);

					try { progressDialog.dismiss(); } catch (Exception ex) { }

					// Defaults to what 2. For an h_2 exception, arg1, arg2 and obj carry a(), b()
					// and the message; code -13010 becomes what 0, the same as success.
					Message msg = new Message();
					msg.what = 2;
					if (e instanceof com.google.firebase.storage.h_2) {
						com.google.firebase.storage.h_2 storageException = (com.google.firebase.storage.h_2)e;
						msg.arg1 = storageException.a();
						msg.arg2 = storageException.b();
						msg.obj = storageException.getMessage();
						switch (storageException.a()) {
							case -13030:
								break;
							case -13010:
								msg.what = 0;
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

			task.a(new com.google.firebase.storage.g_2<com.google.firebase.storage.c_2.a_2>() {
				@Override
				public void a(com.google.firebase.storage.c_2.a_2 taskSnapshot) {
					if (isActivityAlive()) {
						try {
							// A negative c() skips the update. Otherwise b()=512 and c()=2048 give
							// 25.
							if (taskSnapshot.c() < 0)
								return;
							double progress = (100.0 * (double) taskSnapshot.b()) / (double)taskSnapshot.c();
							progressDialog.setProgress((int) progress);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			});
		} catch (Exception ex) {
			// Setup failed before any listener was attached, so the outcome is reported here
			// instead.
			CrashLog.Trace.log(logTag, "exception");
			CrashLog.logException(ex);

			if (progressDialog != null)
				progressDialog.dismiss();
			if (handler != null)
				handler.sendEmptyMessage(2);
		}
	}
}
