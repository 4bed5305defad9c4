/*
 * An immutable value: every field is final and set once by the package-private constructor, then
 * only read through the getters.
 */
package io.prinedex.proximiiolibrary;

/**
 * The application's settings that the network queue follows: whether batches are posted on their
 * own interval, the intervals in milliseconds, and the advanced and native positioning modes.
 */
class ProximiioApplication {
    private final boolean networkInterval;
    private final long networkIntervalTime;
    private final long extraBLENetworkInterval;
    private final boolean advanced;
    private final boolean nativePositioning;

    /**
     * Arguments follow the field order below. Two booleans and two longs sit side by side, so
     * swapped arguments still compile.
     */
    ProximiioApplication(boolean networkInterval, long networkIntervalTime, long extraBLENetworkInterval, boolean advanced, boolean nativePositioning) {
        this.networkInterval = networkInterval;
        this.networkIntervalTime = networkIntervalTime;
        this.extraBLENetworkInterval = extraBLENetworkInterval;
        this.advanced = advanced;
        this.nativePositioning = nativePositioning;
    }

    public boolean isNetworkInterval() {
        return networkInterval;
    }

    /**
     * Returns networkIntervalTime, the interval; the flag of the same name comes from
     * isNetworkInterval.
     */
    public long getNetworkInterval() {
        return networkIntervalTime;
    }

    public long getExtraBLENetworkInterval() {
        return extraBLENetworkInterval;
    }

    public boolean isAdvanced() {
        return advanced;
    }

    public boolean isNativePositioning() {
        return nativePositioning;
    }
}
