/*
 * Reduces a 16-bit little-endian depth image and a byte confidence image to a grid of at most 80
 * by 60 samples. Only readings strictly between 150 and 6000 millimetres with raw confidence of at
 * least 128 are kept. read fills every field once, and coverage reports the share of kept samples.
 * isStill compares two pose matrices and stands apart from the sampling.
 */
package jmn.wbl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Downsampled depth values in metres with a per-sample confidence level. */
final class DepthSamples {
    final int width;
    final int height;
    final int valid;
    final double[] metres;
    final int[] confidence;

    private DepthSamples(int width, int height, int valid, double[] metres, int[] confidence) {
        this.width = width;
        this.height = height;
        this.valid = valid;
        this.metres = metres;
        this.confidence = confidence;
    }

    static DepthSamples read(int inputWidth, int inputHeight, ByteBuffer depthBuffer, int depthRowStride,
            int depthPixelStride, ByteBuffer confidenceBuffer, int confRowStride, int confPixelStride) {
        // The scale is capped at 1, so smaller images are never enlarged; 640x480 gives min(0.125,
        // 0.125), which produces 80x60.
        double scale = Math.min(1.0, Math.min(80.0 / inputWidth, 60.0 / inputHeight));
        int width = Math.max(1, (int) Math.round(inputWidth * scale));
        int height = Math.max(1, (int) Math.round(inputHeight * scale));
        double[] metres = new double[width * height];
        int[] confidence = new int[metres.length];

        // Setting the order on a duplicate leaves the caller's buffer order unchanged; confidence
        // is read as single bytes, so its order does not matter.
        ByteBuffer depth = depthBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int valid = 0;

        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                // Each output cell samples the source pixel at its centre; for 640 to 80, x=0 maps
                // to (0.5*640/80)=4.
                int sx = Math.min(inputWidth - 1, (int) ((x + 0.5) * inputWidth / width));
                int sy = Math.min(inputHeight - 1, (int) ((y + 0.5) * inputHeight / height));
                // Strides are byte offsets, and the mask reads the short as unsigned millimetres.
                int depthMm = depth.getShort(sy * depthRowStride + sx * depthPixelStride)
                        & 0xffff;
                int rawConfidence = confidenceBuffer.get(sy * confRowStride + sx * confPixelStride) & 0xff;
                int out = y * width + x;
                // Rejected samples become NaN with confidence 0 and are not counted in valid.
                if (depthMm > 150 && depthMm < 6_000 && rawConfidence >= 128) {
                    metres[out] = depthMm / 1_000.0;
                    // 2 = high confidence, 1 = medium confidence.
                    confidence[out] = rawConfidence >= 192 ? 2 : 1;
                    valid++;
                } else {
                    metres[out] = Double.NaN;
                    confidence[out] = 0;
                }
            }
        return new DepthSamples(width, height, valid, metres, confidence);
    }

    /**
     * Yields a fraction from 0 to 1 of the width*height cells.
     */
    double coverage() { return valid / (double) (width * height); }

    /** True when translation and rotation differences between two pose matrices are below fixed thresholds. */
    static boolean isStill(float[] previous, float[] current) {
        double translation = 0, rotation = 0;
        // Elements 12 to 14 give a squared distance, so 0.000225 means a movement under 0.015.
        for (int i = 12; i < 15; i++) translation += Math.pow(previous[i] - current[i], 2);
        // These nine indices are the upper-left 3x3 block, skipping elements 3, 7 and 11.
        for (int index : new int[]{0, 1, 2, 4, 5, 6, 8, 9, 10}) rotation += Math.pow(previous[index] - current[index], 2);
        return translation < 0.000225 && rotation < 0.002;
    }
}
