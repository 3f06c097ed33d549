/*
 * Checks a remote JSON version descriptor against the installed app and offers to open a download
 * link when the remote one is newer. The constructor reads the installed versionCode and
 * versionName from the package manager. check starts VersionCheck only when a network is
 * connected. Its doInBackground fetches and parses the JSON into a VersionBean off the UI thread.
 * Its onPostExecute runs on the UI thread and shows the update dialog, an up-to-date toast or a
 * network-error toast, so context has to be able to host a dialog.
 */
package com.ixnelio.framework.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixnelio.framework.kit.StringKit;
import com.ixnelio.framework.log.Logger;
import com.ixnelio.framework.net.HttpKit;
import com.ixnelio.framework.widget.LibToast;

import java.io.Serializable;

import org.json.JSONObject;

public class AutoUpdate  {

	private final String TAG = getClass().getSimpleName();
	public Context context = null;
	public int versionCode = 0;
	public String versionName = "";
	
	/**
	 * When false, no toast appears if the installed version is already current.
	 */
	private boolean NEWEST_TOAST = false;

	private int icon;
	private String appName;

	public AutoUpdate(Context activity, boolean showToast, int icon, String appName) {
		// context is set before initCurrentVersion, which reads package info through it.
		context = activity;
		initCurrentVersion();
		NEWEST_TOAST = showToast;
		this.icon = icon;
		this.appName = appName;
	}

	public void check(String url) {

		// With no connection the check returns silently, with no toast.
		if ( isNetworkAvailable(context) ) 
			new VersionCheck(url).execute();
	}

	/**
	 * Any exception, such as a missing ConnectivityManager, yields false.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		boolean connected = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				connected = true;
			}
		} catch (Exception e) {
		}

		return connected;
	}

	public void showUpdateDialog(final VersionBean bean) {

		// The positive button opens bean.url with ACTION_VIEW; an empty url or a failure to start
		// the activity does nothing. The negative button just dismisses the dialog.
		new AlertDialog.Builder(context).setIcon(icon).setTitle(appName)
			.setMessage( "发现新版本，是否现在更新?")
			.setPositiveButton( "更新", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					try {
						final String url = bean.url;
						if (StringKit.isNotEmpty(url)) {
							final Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData( Uri.parse(url) );
							context.startActivity(intent);
						}
					} catch ( Exception e ) {
					}
				}
			}).setNegativeButton( "取消", null ).show();
	}

	/**
	 * On NameNotFoundException the fields keep their defaults, 0 and "".
	 */
	public void initCurrentVersion() {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo( context.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;

			Logger.d(TAG, "versionCode : " + versionCode);
			Logger.d(TAG, "versionName : " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	class VersionCheck extends AsyncTask<String, String, VersionBean> {

		private String url;

		public VersionCheck( String url ){
			this.url = url;
		}
		
		@Override
		protected VersionBean doInBackground(String... params) {
			VersionBean bean = null;

			try {
				// A null response leaves bean null, which onPostExecute reports as a network
				// error.
				String newest_version = HttpKit.getStringResponse(url);

				if (newest_version != null) {
					newest_version = newest_version.trim();

					bean = new VersionBean();
					// The bean already exists here, so a JSON parse failure returns a bean with
					// null fields, which onPostExecute skips silently.
					JSONObject json = new JSONObject( newest_version);
					// optString gives "" for a missing key, so Float.valueOf then throws in
					// onPostExecute and the error is only logged.
					bean.versioncode = json.optString("versioncode");
					bean.desc = json.optString("desc");
					bean.url = json.optString("url");
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
			return bean;
		}

		protected void onPostExecute(VersionBean result) {
			super.onPostExecute(result);
			try {
				if ( result != null ) {
					if (result.versioncode != null){
						// Parses the remote code as a float and compares it with the local integer
						// code. With local 11, "12" shows the dialog, and "11" shows the toast
						// only if NEWEST_TOAST is set.
						if ( Float.valueOf(result.versioncode)  > Float.valueOf(versionCode) ) {
							Logger.i( TAG, "Newest Version: " + result + ", Local Version: " + versionName );
							showUpdateDialog(result);
						} else if ( NEWEST_TOAST ) {
							LibToast.show(context, "当前已是最新版本" );
						}
					}
				} else {
					LibToast.show(context, "网络错误！" );
				}
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Holds the three string fields parsed from the version JSON.
	 */
	static class VersionBean implements Serializable {

		private static final long serialVersionUID = 1L;

		public String desc;
		public String versioncode;
		public String url;
	}
}
