/*
 * Persists the signed-in user, the user detail, the access token, a custom city list and the
 * current city as named entries through FileKit, bound to the application instance. Each value has
 * a save method that returns FileKit's boolean result and a getter that casts the stored object
 * back. Only the two user entries have remove methods. A getter and its save method are linked
 * only by the shared key string, so the cast holds only if that key was written by the matching
 * save method.
 */
package com.mirito.xiangtian.cache;

import com.ixnelio.framework.kit.FileKit;
import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.bean.City;
import com.mirito.xiangtian.bean.User;
import com.mirito.xiangtian.bean.UserDetail;

import java.util.List;

public class CacheCenter {

	/**
	 * Returns null when nothing is stored under the key; a stored object of any other type makes
	 * the cast throw ClassCastException.
	 */
	public static User getCurrentUser() {
		Object object = FileKit.getObject(MyApplication.getInstance(), "cache_obj_user");
		if (object != null) {
			return (User) object;
		}
		return null;
	}
	
	public static UserDetail getCurrentUserDetail() {
		Object object = FileKit.getObject(MyApplication.getInstance(), "user_detail");
		if (object != null) {
			return (UserDetail) object;
		}
		return null;
	}

	public static boolean cacheCurrentUser(User user) {
		return FileKit.save(MyApplication.getInstance(), user, "cache_obj_user");
	}
	
	public static boolean cacheCurrentUserDetail(UserDetail userDetail) {
		return FileKit.save(MyApplication.getInstance(), userDetail, "user_detail");
	}
	
	public static boolean removeCurrentUser() {
		return FileKit.remove(MyApplication.getInstance(), "cache_obj_user");
	}
	
	public static boolean removeCurrentUserDetail() {
		return FileKit.remove(MyApplication.getInstance(), "user_detail");
	}

	/** token **/
	public static boolean cacheAccessToken(String token) {
		return FileKit.save(MyApplication.getInstance(), token, "auth_token");
	}

	public static String getAccessToken() {
		return FileKit.getString(MyApplication.getInstance(), "auth_token");
	}
	
	/** custom city **/
	public static boolean cacheCustomCity(List<City> city) {
		return FileKit.save(MyApplication.getInstance(), city, "custom_city");
	}

	public static List<City> getCustomCity() {
		// The element type is not checked at runtime here, so a wrongly typed element only fails
		// later, when it is read as a City.
		return (List<City>) FileKit.getObject(MyApplication.getInstance(), "custom_city");
	}
	
	/**
	 * 当前城市
	 */
	public static boolean cacheCurrentCity(City currentCity) {
		return FileKit.save(MyApplication.getInstance(), currentCity, "current_city");
	}
	
	public static City getCurrentCity() {
		return (City) FileKit.getObject(MyApplication.getInstance(), "current_city");
	}
	
}
