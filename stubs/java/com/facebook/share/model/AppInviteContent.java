// Stand-in for the Facebook SDK's AppInviteContent: what the app invite dialog shows (nothing is set on it).
package com.facebook.share.model;

public final class AppInviteContent {
	public static class Builder {
		public AppInviteContent build() {
			return new AppInviteContent();
		}
	}
}
