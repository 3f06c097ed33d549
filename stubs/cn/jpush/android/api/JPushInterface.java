package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the JPush client SDK (cn.jpush.android.api), which no registry here serves: no
 * push server is reached. The registration id is made on first use and kept for the install,
 * the tags and alias are recorded, in the SharedPreferences "jpush" (keys "registration_id",
 * "tags", "alias"), and the callback is answered at once with success.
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

	/** A null alias leaves the alias as it is. */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		SharedPreferences.Editor editor = prefs(context).edit().putStringSet("tags", tags);
		if (alias != null) {
			editor.putString("alias", alias);
		}
		editor.apply();
		callback.gotResult(0, alias, tags);
	}
}
