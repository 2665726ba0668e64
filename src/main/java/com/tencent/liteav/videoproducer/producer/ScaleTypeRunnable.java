/*
 * Captures a producer and a scale type so that applying the scale type to the producer can wait
 * until whoever holds the returned Runnable runs it.
 */
package com.tencent.liteav.videoproducer.producer;

import com.tencent.liteav.videobase.base.GLConstants;

final class ScaleTypeRunnable implements Runnable {

    private final VideoProducer      producer;
    private final GLConstants.GLScaleType scaleType;

    private ScaleTypeRunnable(VideoProducer producer, GLConstants.GLScaleType scaleType) {
        this.producer = producer;
        this.scaleType = scaleType;
    }

    /**
     * Returns a new instance on every call, and both values stay fixed once stored.
     */
    public static Runnable create(VideoProducer producer, GLConstants.GLScaleType scaleType) {
        return new ScaleTypeRunnable(producer, scaleType);
    }

    @Override
    public final void run() {
        producer.handleScaleType(scaleType);
    }
}
