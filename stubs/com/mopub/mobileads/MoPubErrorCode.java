package com.mopub.mobileads;

/**
 * Stand-in for the MoPub SDK's error code, which no registry serves.
 */
public enum MoPubErrorCode {
    NO_FILL
}
