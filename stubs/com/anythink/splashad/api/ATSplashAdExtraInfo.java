/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which is not rebuilt here: 
 * the extra info of a dismissed splash.
 */
package com.anythink.splashad.api;

public class ATSplashAdExtraInfo {
}
