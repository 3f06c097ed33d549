package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for the JPush client SDK (cn.jpush.android.api), which no registry here serves: the
 * answer to setting tags and alias (code 0 is success).
 */
public interface TagAliasCallback {

	void gotResult(int responseCode, String alias, Set<String> tags);
}
