/*
 * Pure integer geometry for camera capture, with no Android types: JPEG rotation in degrees,
 * choice of capture size by pixel area, and a centered crop matching an overlay's aspect ratio.
 */
package br.com.midador;

final class PhotoGeometry {
    static int jpegRotation(int sensorOrientation, int preview, boolean lensFacing) {
        // The preview term is negated when lensFacing is true. Sensor 270 with preview 90 gives
        // 180 when true and 0 when false, and floorMod keeps results in 0–359.
        int turned = lensFacing ? -preview : preview;
        return Math.floorMod(sensorOrientation + turned, 360);
    }

    // Largest size up to 12.5 MP, or the smallest one when none fits.
    static int selectSize(int[] widths, int[] heights) {
        if (widths.length == 0 || widths.length != heights.length) {
            throw new IllegalArgumentException();
        }
        long target = 12_500_000L;
        int smallest = 0;
        int largest = -1;
        for (int i = 0; i < widths.length; i++) {
            // The area is computed in long so large sizes cannot overflow int. Strict comparisons
            // keep the first index on ties.
            long area = (long) widths[i] * heights[i];
            if (area <= 0) throw new IllegalArgumentException();
            if (area < (long) widths[smallest] * heights[smallest]) smallest = i;
            if (area <= target && (largest < 0 || area > (long) widths[largest] * heights[largest])) {
                largest = i;
            }
        }
        return largest >= 0 ? largest : smallest;
    }

    static int[] crop(int photoWidth, int photoHeight, int overlayWidth,
                      int overlayHeight) {
        if (photoWidth <= 0 || photoHeight <= 0 || overlayWidth <= 0
                || overlayHeight <= 0) {
            throw new IllegalArgumentException();
        }
        // One side always equals the photo's and the other is trimmed to the ratio, never below 1.
        // With an odd leftover, integer division puts the extra pixel on the right or bottom.
        double ratio = (double) overlayWidth / overlayHeight;
        int width = Math.min(photoWidth,
                Math.max(1, (int) Math.round(photoHeight * ratio)));
        int height = Math.min(photoHeight,
                Math.max(1, (int) Math.round(photoWidth / ratio)));
        int left = (photoWidth - width) / 2;
        int top = (photoHeight - height) / 2;
        return new int[] { left, top, left + width, top + height };
    }
}
