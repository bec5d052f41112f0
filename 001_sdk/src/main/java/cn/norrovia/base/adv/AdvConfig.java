/*
 * Holds the ad types shared across networks, here the kind of screen a native template is for.
 */
package cn.norrovia.base.adv;

/**
 * Ad settings shared by the ad networks.
 */
public class AdvConfig {

    /** The kind of screen a native ad template is made for. */
    public enum AdType {
        INTER, SPLASH
    }
}
