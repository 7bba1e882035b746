/*
 * Stand-in for the ad service's error codes: the ad service itself is not part of this project.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
	/**
	 * Only NO_FILL exists here; the library's enum has many more error codes.
	 */
	NO_FILL
}
