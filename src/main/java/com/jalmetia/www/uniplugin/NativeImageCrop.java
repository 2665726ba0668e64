/*
 * Crops encoded image bytes by a rectangle given as fractions of the upright picture and writes
 * the result as a JPEG temp file. The bytes are spooled to a temp file and decoded with
 * power-of-two subsampling to at most 12 million pixels. They are then rotated or flipped per the
 * EXIF orientation, cut, compressed at quality 95 and re-read to confirm the stored size. Any
 * failure, including out-of-memory, is rethrown as one IOException after the output file is
 * deleted. The spooled source is deleted in the finally block, which also recycles the
 * intermediate bitmaps.
 */
package com.jalmetia.www.uniplugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class NativeImageCrop {
    /**
     * Crop size in pixels plus the size of the oriented, possibly subsampled image it was cut
     * from.
     */
    public static final class Result {
        public final File file;
        public final int width;
        public final int height;
        public final int sourceWidth;
        public final int sourceHeight;

        Result(File file, int width, int height, int sourceWidth, int sourceHeight) {
            this.file = file;
            this.width = width;
            this.height = height;
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
        }
    }

    /**
     * The fractions refer to the oriented image; each edge sum may exceed 1 by at most 0.000001 to
     * tolerate floating-point rounding.
     */
    public static Result crop(
            byte[] sourceBytes,
            File directory,
            double left,
            double top,
            double width,
            double height) throws IOException {
        // NaN, infinities, negative origins, empty sizes and rectangles past an edge are rejected
        // before any file is created.
        if (!Double.isFinite(left) || !Double.isFinite(top) || !Double.isFinite(width)
                || !Double.isFinite(height) || left < 0d || top < 0d || width <= 0d
                || height <= 0d || left + width > 1.000001d || top + height > 1.000001d) {
            throw new IOException("选框范围无效，请重新调整");
        }
        // Created outside the try, so finally always has a file to delete; if creation throws,
        // nothing else exists yet.
        File sourceFile = File.createTempFile("ai-crop-source-", ".img", directory);
        Bitmap source = null;
        Bitmap oriented = null;
        Bitmap cropped = null;
        File croppedFile = null;
        try {
            try (FileOutputStream fileOutput = new FileOutputStream(sourceFile)) {
                fileOutput.write(sourceBytes);
            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Reads only the header; data that cannot be decoded leaves non-positive dimensions
            // and is rejected.
            BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IOException("无法读取图片");
            }

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            // Doubles the sample size until the pixel count fits; for example, 6000x4000 is
            // 24000000, so size 2 gives 6000000. The long cast keeps the product from overflowing
            // int.
            while ((long) bounds.outWidth * bounds.outHeight / decode.inSampleSize
                    / decode.inSampleSize > 12_000_000L) {
                decode.inSampleSize *= 2;
            }
            decode.inJustDecodeBounds = false;
            // Disables density scaling so the decoded size depends only on inSampleSize.
            decode.inScaled = false;
            source = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), decode);
            if (source == null) {
                throw new IOException("无法解码图片");
            }

            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                orientation = new ExifInterface(sourceFile.getAbsolutePath())
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException ignored) {
                // EXIF 缺失不影响裁剪。
            }
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(270);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1, -1);
                    break;
                // Transpose swaps x and y, mirroring across the main diagonal; transverse also
                // negates both, mirroring across the other diagonal.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setValues(new float[] { 0, 1, 0, 1, 0, 0, 0, 0, 1 });
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setValues(new float[] { 0, -1, 0, -1, 0, 0, 0, 0, 1 });
                    break;
                default:
                    break;
            }
            // With no transform the decoded bitmap is reused, otherwise a filtered copy is made;
            // finally relies on these identities to recycle each bitmap once.
            oriented = matrix.isIdentity()
                    ? source
                    : Bitmap.createBitmap(
                            source,
                            0,
                            0,
                            source.getWidth(),
                            source.getHeight(),
                            matrix,
                            true);

            int sourceWidth = oriented.getWidth();
            int sourceHeight = oriented.getHeight();
            // Rounds fractions to pixels, then clamps so the rectangle starts inside and fits,
            // with at least 1 px per side. For example, width 3, left 0.5 and width fraction 0.5
            // both round to 2, so the crop width clamps to 3-2=1.
            int cropLeft = Math.min(sourceWidth - 1, (int) Math.round(left * sourceWidth));
            int cropTop = Math.min(sourceHeight - 1, (int) Math.round(top * sourceHeight));
            int cropWidth = Math.max(1, Math.min(sourceWidth - cropLeft,
                    (int) Math.round(width * sourceWidth)));
            int cropHeight = Math.max(1, Math.min(sourceHeight - cropTop,
                    (int) Math.round(height * sourceHeight)));
            cropped = Bitmap.createBitmap(oriented, cropLeft, cropTop, cropWidth, cropHeight);

            croppedFile = File.createTempFile("ai-cropped-", ".jpg", directory);
            try (FileOutputStream output = new FileOutputStream(croppedFile)) {
                if (!cropped.compress(Bitmap.CompressFormat.JPEG, 95, output)) {
                    throw new IOException("裁剪图片保存失败");
                }
            }
            // Re-reads the saved header and rejects a file whose size differs from the computed
            // crop.
            BitmapFactory.Options outputBounds = new BitmapFactory.Options();
            outputBounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(croppedFile.getAbsolutePath(), outputBounds);
            if (outputBounds.outWidth != cropWidth || outputBounds.outHeight != cropHeight) {
                throw new IOException("裁剪图片尺寸校验失败");
            }
            return new Result(
                    croppedFile,
                    cropWidth,
                    cropHeight,
                    sourceWidth,
                    sourceHeight);
        } catch (IOException | RuntimeException | OutOfMemoryError failure) {
            if (croppedFile != null) {
                croppedFile.delete();
            }
            throw new IOException("图片裁剪失败："
                    + (failure instanceof OutOfMemoryError ? "图片过大" : failure.getMessage()),
                    failure);
        } finally {
            sourceFile.delete();
            // The identity checks skip aliases, since createBitmap can return its input, so no
            // bitmap is recycled twice.
            if (cropped != null && cropped != oriented && cropped != source) {
                cropped.recycle();
            }
            if (oriented != null && oriented != source) {
                oriented.recycle();
            }
            if (source != null) {
                source.recycle();
            }
        }
    }
}
