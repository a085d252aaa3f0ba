// Stands in for the MoPub ads SDK's MoPubErrorCode: the reasons a banner load fails.
package com.mopub.mobileads;

public enum MoPubErrorCode
{
	NO_FILL
}
