/*
 * Captures a producer and a rotation so that applying the rotation can wait; run passes the stored
 * rotation to the producer's handleRotation.
 */
package com.tencent.liteav.videoproducer.producer;

import com.tencent.liteav.base.util.Rotation;

final class RotationRunnable implements Runnable {

    private final VideoProducer producer;
    private final Rotation      rotation;

    private RotationRunnable(VideoProducer producer, Rotation rotation) {
        this.producer = producer;
        this.rotation = rotation;
    }

    public static Runnable create(VideoProducer producer, Rotation rotation) {
        return new RotationRunnable(producer, rotation);
    }

    @Override
    public final void run() {
        // Each call to run repeats this with the same stored rotation.
        producer.handleRotation(rotation);
    }
}
