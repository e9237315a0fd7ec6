package com.taltator.addapptr;

/**
 * The public interface of AATKit
 */
public class AATKit {

    /**
     * The user's answer to the GDPR consent question
     */
    public enum Consent {
        OBTAINED,
        WITHHELD,
        UNKNOWN
    }
}
