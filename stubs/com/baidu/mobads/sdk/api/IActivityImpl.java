/*
 * Stand-in for the ad SDK's activity implementation interface (the SDK is not in the project):
 * what the SDK's activity runs when it is created.
 */
package com.baidu.mobads.sdk.api;

import android.app.Activity;
import android.os.Bundle;

public interface IActivityImpl {
    void onCreate(Activity activity, Bundle savedInstanceState);
}
