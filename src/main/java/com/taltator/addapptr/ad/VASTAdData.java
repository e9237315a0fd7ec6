package com.taltator.addapptr.ad;

/**
 * A VAST ad delivered to the app. The engine delivers none.
 */
public class VASTAdData {
}
