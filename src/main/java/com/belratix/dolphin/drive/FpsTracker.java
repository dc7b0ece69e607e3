package com.belratix.dolphin.drive;

// Stand-in: keeps the frame rate samples it is given and reports them nowhere.
public class FpsTracker {
    /**
     * One shared tracker; it keeps only a count and the latest sample.
     */
    public static FpsTracker instance = new FpsTracker();

    private int sampleCount;
    private float lastSample;

    public void addSample(float frameRate) {
        sampleCount++;
        lastSample = frameRate;
    }
}
