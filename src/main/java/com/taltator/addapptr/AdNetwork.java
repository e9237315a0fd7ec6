/*
 * These are the networks that rules and consents refer to. A rule's network string must match a
 * constant exactly, since AdRules reads it with valueOf.
 */
package com.taltator.addapptr;

/**
 * The ad networks known to AATKit
 */
public enum AdNetwork {
    INMOBI,
    ADMOB,
    EMPTY,
    APPLOVIN,
    SMARTAD,
    ADX,
    DFP,
    SMAATO,
    FACEBOOK,
    UNITYADS,
    ADCOLONY,
    ONEBYAOL,
    MOPUB,
    FLURRY,
    APPNEXUS,
    INNERACTIVE,
    OGURY,
    CRITEO,
    SPOTX,
    GENERICVAST,
    VUNGLE,
    RUBICON,
    YANDEX,
    AMAZONHB,
    INLOCO
}
