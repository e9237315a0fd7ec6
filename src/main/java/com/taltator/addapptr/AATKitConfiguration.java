package com.taltator.addapptr;

import android.app.Application;

/**
 * What AATKit is initialised with
 */
public class AATKitConfiguration extends AATKitRuntimeConfiguration {

    private final Application application;
    private AATKit.Delegate delegate;
    private String alternativeBundleId;
    private String initialRules;
    private boolean shouldCacheRules;
    private boolean shouldReportUsingAlternativeBundleId;
    private boolean useDebugShake;
    private int testModeAccountId;

    public AATKitConfiguration(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public AATKit.Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(AATKit.Delegate delegate) {
        this.delegate = delegate;
    }

    public String getAlternativeBundleId() {
        return alternativeBundleId;
    }

    public void setAlternativeBundleId(String alternativeBundleId) {
        this.alternativeBundleId = alternativeBundleId;
    }

    public String getInitialRules() {
        return initialRules;
    }

    /**
     * @param initialRules the ad rules as JSON, used until others are known
     */
    public void setInitialRules(String initialRules) {
        this.initialRules = initialRules;
    }

    public boolean isShouldCacheRules() {
        return shouldCacheRules;
    }

    public void setShouldCacheRules(boolean shouldCacheRules) {
        this.shouldCacheRules = shouldCacheRules;
    }

    public boolean isShouldReportUsingAlternativeBundleId() {
        return shouldReportUsingAlternativeBundleId;
    }

    public void setShouldReportUsingAlternativeBundleId(boolean shouldReportUsingAlternativeBundleId) {
        this.shouldReportUsingAlternativeBundleId = shouldReportUsingAlternativeBundleId;
    }

    public boolean isUseDebugShake() {
        return useDebugShake;
    }

    public void setUseDebugShake(boolean useDebugShake) {
        this.useDebugShake = useDebugShake;
    }

    public int getTestModeAccountId() {
        return testModeAccountId;
    }

    public void setTestModeAccountId(int testModeAccountId) {
        this.testModeAccountId = testModeAccountId;
    }
}
