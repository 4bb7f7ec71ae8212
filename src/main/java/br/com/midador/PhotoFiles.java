/*
 * Prepares camera stills: it chooses a capture size, turns a camera JPEG into an upright saved
 * file with an optional overlay frame, promotes ".pending" files to ".jpg", and decodes previews
 * of bounded size. write decodes the JPEG, applies its EXIF orientation, crops to the overlay's
 * aspect ratio through PhotoGeometry.crop and draws the overlay on top. It then encodes to a
 * ".writing" temporary file and renames it, so a ".jpg" name appears only after its bytes are
 * synced. The size and crop arithmetic lives in PhotoGeometry.
 */
package br.com.midador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Size;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

final class PhotoFiles {
    private PhotoFiles() {}

    /**
     * The dimensions are copied into parallel arrays for PhotoGeometry.selectSize, and the Size at
     * the index it picks is returned.
     */
    static Size chooseSize(Size[] sizes) {
        if (sizes == null || sizes.length == 0) throw new IllegalArgumentException("JPEG unavailable");
        int[] widths = new int[sizes.length];
        int[] heights = new int[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            widths[i] = sizes[i].getWidth();
            heights[i] = sizes[i].getHeight();
        }
        return sizes[PhotoGeometry.selectSize(widths, heights)];
    }

    static File write(File directory, byte[] jpeg, File overlay) throws IOException {
        // A timestamp plus a random UUID keeps names unique. The temporary and final files share
        // this prefix.
        String group = "photo_" + System.currentTimeMillis() + "_" + UUID.randomUUID();
        File writing = new File(directory, group + ".writing");
        File destination = new File(directory, group + ".jpg");
        Bitmap original = null;
        Bitmap rotated = null;
        Bitmap result = null;
        Bitmap frame = null;
        try {
            // The orientation is read from the raw bytes because the decoded bitmap carries no
            // EXIF. A missing tag means NORMAL, which gives an identity matrix.
            int orientation = new ExifInterface(new ByteArrayInputStream(jpeg))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            original = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (original == null) throw new IOException("Invalid camera JPEG");
            // With an identity matrix createBitmap may hand back the same instance, which is why
            // the next line compares references before recycling.
            rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(),
                    orientationMatrix(orientation), true);
            if (rotated != original) { original.recycle(); original = null; }
            if (overlay != null) {
                frame = BitmapFactory.decodeFile(overlay.getAbsolutePath());
                if (frame == null) throw new IOException("Overlay unavailable");
                // For a 4000x3000 photo and a 1080x1920 overlay the crop is [1156, 0, 2844, 3000].
                // That gives a 1688x3000 output, over which the whole overlay is stretched.
                int[] crop = PhotoGeometry.crop(rotated.getWidth(), rotated.getHeight(),
                        frame.getWidth(), frame.getHeight());
                int width = crop[2] - crop[0];
                int height = crop[3] - crop[1];
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                Rect out = new Rect(0, 0, width, height);
                canvas.drawBitmap(rotated, new Rect(crop[0], crop[1], crop[2], crop[3]), out, paint);
                canvas.drawBitmap(frame, null, out, paint);
            } else {
                result = rotated;
            }
            try (FileOutputStream stream = new FileOutputStream(writing)) {
                if (!result.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                    throw new IOException("JPEG encoding failed");
                }
                // Syncing before the rename ensures the ".jpg" name never points at bytes still in
                // memory.
                stream.getFD().sync();
            }
            // An existing destination is never overwritten; both that case and a failed rename
            // raise an error.
            if (destination.exists() || !writing.renameTo(destination)) {
                throw new IOException("Cannot save photo");
            }
            return destination;
        } finally {
            // Each bitmap is recycled at most once. result and rotated are skipped when they alias
            // the next one, and original is null if it was already freed.
            if (result != null && result != rotated) result.recycle();
            if (rotated != null && rotated != original) rotated.recycle();
            if (original != null) original.recycle();
            if (frame != null) frame.recycle();
            // The temporary file is still here only if something failed before the rename.
            if (writing.exists()) writing.delete();
        }
    }

    /**
     * Transpose is a 90° rotation followed by a horizontal mirror, and transverse is 270° followed
     * by the same mirror. NORMAL and unknown values give identity.
     */
    static Matrix orientationMatrix(int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(270); matrix.postScale(-1, 1); break;
            default: break;
        }
        return matrix;
    }

    static File confirm(File file) throws IOException {
        if (!file.isFile() || file.length() == 0) throw new IOException("Photo missing");
        // Files without the ".pending" suffix are returned as they are, after the existence check.
        if (!file.getName().endsWith(".pending")) return file;
        // Renames "x.pending" to "x.jpg" in the same folder. The rename fails rather than replace
        // an existing file.
        File destination = new File(file.getParentFile(), file.getName().replace(".pending", ".jpg"));
        if (destination.exists() || !file.renameTo(destination)) throw new IOException("Cannot save photo");
        return destination;
    }

    static Bitmap thumbnail(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1600) sample *= 2;
        bounds.inSampleSize = sample;
        bounds.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        } catch (RuntimeException | OutOfMemoryError ignored) {
            return null;
        }
    }
}
