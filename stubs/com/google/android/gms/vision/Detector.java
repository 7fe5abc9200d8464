/*
 * Stand-in for the Mobile Vision detector base class: play-services-vision isn't served here.
 * A detector turns one ARGB frame into detected items (detect) and hands a non-empty result to
 * its processor (receiveFrame), on the calling thread. After release() frames are ignored.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;
    private boolean released;

    /** Receives what the detector finds in each frame. */
    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    /** The items found in one frame. */
    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Stops delivery and releases the processor. */
    public void release() {
        Processor<T> p;
        synchronized (this) {
            released = true;
            p = processor;
            processor = null;
        }
        if (p != null) {
            p.release();
        }
    }

    /** Finds items in a frame of ARGB pixels (row by row, width * height). Empty if none. */
    protected abstract SparseArray<T> detect(int[] argb, int width, int height);

    /**
     * Runs detect on a frame (CameraSource calls this) and, if anything was found, hands it to
     * the processor. Nothing is reported for an empty result, without a processor, or after
     * release().
     */
    public void receiveFrame(int[] argb, int width, int height) {
        synchronized (this) {
            if (released || processor == null) {
                return;
            }
        }
        SparseArray<T> items = detect(argb, width, height);
        Processor<T> p;
        synchronized (this) {
            p = released ? null : processor;
        }
        if (p != null && items != null && items.size() > 0) {
            p.receiveDetections(new Detections<>(items));
        }
    }
}
