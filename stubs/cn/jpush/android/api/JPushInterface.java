package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the JPush client SDK (cn.jpush.android.api), which no registry here serves: no
 * push server is reached. The registration id is made on first use and kept for the install, in
 * the SharedPreferences "jpush" (key "registration_id"); setting tags and alias answers the
 * callback at once with success.
 */
public class JPushInterface {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
	}

	public static String getRegistrationID(Context context) {
		String id = prefs(context).getString("registration_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs(context).edit().putString("registration_id", id).apply();
		}
		return id;
	}

	public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
		setAliasAndTags(context, null, tags, callback);
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		// JPush answers later, from its server; this stub answers at once.
		callback.gotResult(0, alias, tags);
	}
}
