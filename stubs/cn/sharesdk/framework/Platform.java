package cn.sharesdk.framework;

/**
 * Stand-in for ShareSDK (cn.sharesdk.framework), which no registry here serves: a place to share
 * to, and what is shared there.
 */
public class Platform {

	private final String mName;

	public Platform(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public static class ShareParams {

		private String mTitle;
		private String mText;
		private String mUrl;

		public String getTitle() {
			return mTitle;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public String getText() {
			return mText;
		}

		public void setText(String text) {
			mText = text;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setUrl(String url) {
			mUrl = url;
		}
	}
}
