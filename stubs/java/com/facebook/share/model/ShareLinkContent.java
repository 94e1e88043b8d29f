// Stand-in for the Facebook SDK's ShareLinkContent: the link, image, title and description a share shows.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
	public Uri contentUrl;
	public Uri imageUrl;
	public String contentTitle;
	public String contentDescription;

	public static class Builder {
		private ShareLinkContent mContent = new ShareLinkContent();

		public Builder setContentUrl(Uri contentUrl) {
			mContent.contentUrl = contentUrl;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			mContent.imageUrl = imageUrl;
			return this;
		}

		public Builder setContentTitle(String contentTitle) {
			mContent.contentTitle = contentTitle;
			return this;
		}

		public Builder setContentDescription(String contentDescription) {
			mContent.contentDescription = contentDescription;
			return this;
		}

		/**
		 * Every build returns the same object, so later setter calls change content already built;
		 * the real builder makes a new one each time.
		 */
		public ShareLinkContent build() {
			return mContent;
		}
	}
}
