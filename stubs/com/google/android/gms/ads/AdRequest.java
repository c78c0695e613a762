// Stand-in for Google Play Services' ads AdRequest: no ad is ever requested with it.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		/**
		 * The keyword is dropped, unlike the library's builder.
		 */
		public Builder addKeyword(String keyword) {
			return this;
		}

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
