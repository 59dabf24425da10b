/*
 * Declares an activity that inherits all behavior from UnityPlayerNativeActivity unchanged.
 */
package com.daltedex.HiddenObjectsAtYourHome;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
