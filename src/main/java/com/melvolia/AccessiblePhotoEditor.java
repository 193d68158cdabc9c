/*
 * Optionally re-frames a bitmap around a single detected face, then brightens or darkens it and
 * boosts its contrast and saturation. The result is a new bitmap plus a Portuguese summary of the
 * edits. autoEnhancePhoto first calls trySmartFaceCenterCrop when asked, samples luminance from
 * the resulting working bitmap, and picks a brightness and contrast pair from the average and
 * spread. It then draws through a color matrix into a fresh ARGB_8888 bitmap. The caller's source
 * bitmap is never recycled here, only an intermediate crop.
 */
package com.melvolia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;

public class AccessiblePhotoEditor {
    /**
     * Immutable pair of the enhanced bitmap and a readable description of which edits were
     * applied.
     */
    public static class PhotoEditResult {
        public final Bitmap bitmap;
        public final String summary;
        public PhotoEditResult(Bitmap bitmap, String summary) {
            this.bitmap = bitmap;
            this.summary = summary;
        }
    }

    public static PhotoEditResult autoEnhancePhoto(Bitmap src, boolean smartCrop) {
        if (src == null || src.isRecycled()) return null;
        boolean croppedToFace = false;
        Bitmap working = src;

        if (smartCrop) {
            Bitmap faceCropped = trySmartFaceCenterCrop(src);
            if (faceCropped != null) {
                working = faceCropped;
                croppedToFace = true;
            }
        }

        int w = working.getWidth();
        int h = working.getHeight();
        // Sample roughly a 28x28 grid to estimate luminance statistics
        int stepX = Math.max(1, w / 28);
        // For a 560-pixel-wide image stepX is 20, giving 28 columns; a 570-wide image also gets
        // step 20 but 29 columns, and images under 28 pixels sample every pixel.
        int stepY = Math.max(1, h / 28);
        long lumaSum = 0L;
        int minY = 255;
        int maxY = 0;
        int samples = 0;
        for (int y = 0; y < h; y += stepY) {
            for (int x = 0; x < w; x += stepX) {
                int c = working.getPixel(x, y);
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                // Integer luma with weights summing to 1000, so the result stays within 0..255.
                int luma = (299 * r + 587 * g + 114 * b) / 1000;
                lumaSum += luma;
                if (luma < minY) minY = luma;
                if (luma > maxY) maxY = luma;
                samples++;
            }
        }
        // Falls back to mid-grey when no pixels were sampled.
        int avgLuma = samples > 0 ? (int) (lumaSum / samples) : 128;
        // Floored at 1, so a perfectly flat image counts as range 1.
        int range = Math.max(1, maxY - minY);
        float contrast;
        float brightness;
        String adjustment = "contraste e cores realçados";

        if (avgLuma < 85) {
            // An average of 60 gives (118-60)*0.72 = 41.76; averages of 51 or lower hit the 48
            // cap.
            brightness = Math.min(48f, (118 - avgLuma) * 0.72f);
            contrast = 1.16f;
            adjustment = "iluminação clareada";
        } else if (avgLuma > 195) {
            brightness = -22f;
            contrast = 1.12f;
            adjustment = "excesso de brilho reduzido";
        } else {
            // Images with a narrow luminance spread get the stronger contrast boost.
            contrast = range < 140 ? 1.18f : 1.08f;
            brightness = 6f;
        }

        ColorMatrix cm = new ColorMatrix();
        // Saturation is applied first; the contrast and brightness matrix is concatenated after
        // it.
        cm.setSaturation(1.15f);
        // Keeps mid-grey fixed under contrast scaling: with contrast 1.16 and brightness 0,
        // 128*1.16 + 128*(1-1.16) = 128, and brightness then shifts every channel equally.
        float translate = brightness + (128f * (1f - contrast));
        cm.postConcat(new ColorMatrix(new float[] {
                contrast, 0, 0, 0, translate,
                0, contrast, 0, 0, translate,
                0, 0, contrast, 0, translate,
                0, 0, 0, 1, 0
        }));

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(working, 0, 0, paint);

        // Only the intermediate crop is recycled, because src still belongs to the caller.
        if (croppedToFace && working != src && !working.isRecycled()) {
            working.recycle();
        }

        String summary = (croppedToFace ? "Rosto centralizado automaticamente" : "Enquadramento mantido") + " e " + adjustment + ".";
        return new PhotoEditResult(out, summary);
    }

    private static Bitmap trySmartFaceCenterCrop(Bitmap src) {
        try {
            int w = src.getWidth();
            int h = src.getHeight();
            if (w < 120 || h < 120) return null;

            int faceW = 240;
            // Detection runs on a 240-wide copy that keeps the aspect ratio, with height floored
            // at 120, so a 1200x400 source becomes 240x120 rather than 240x80.
            int faceH = Math.max(120, (h * faceW) / w);
            Bitmap scaled = Bitmap.createScaledBitmap(src, faceW, faceH, true);
            // FaceDetector accepts only RGB_565 bitmaps.
            Bitmap faceBitmap = scaled.copy(Bitmap.Config.RGB_565, false);
            scaled.recycle();

            FaceDetector detector = new FaceDetector(faceW, faceH, 3);
            FaceDetector.Face[] faces = new FaceDetector.Face[3];
            int found = detector.findFaces(faceBitmap, faces);
            faceBitmap.recycle();

            // Exactly one face is required; zero or several faces leave the framing unchanged.
            if (found != 1 || faces[0] == null) return null;

            PointF mid = new PointF();
            faces[0].getMidPoint(mid);
            float centerX = mid.x / faceW;
            float centerY = mid.y / faceH;
            // No crop when the face is already within 8% of the horizontal centre and within 10%
            // of a point slightly above the vertical centre.
            if (Math.abs(centerX - 0.5f) < 0.08f && Math.abs(centerY - 0.45f) < 0.10f) {
                return null;
            }

            int targetW = (int) (w * 0.84f);
            int targetH = (int) (h * 0.84f);
            int left = (int) (w * centerX) - targetW / 2;
            // Places the face 42% of the way down the crop; for h = 1000 with a face at centerY
            // 0.5, top = 500 - 352 = 148.
            int top = (int) (h * centerY) - (int) (targetH * 0.42f);
            // Clamping keeps the 84% crop rectangle entirely inside the source.
            left = Math.max(0, Math.min(w - targetW, left));
            top = Math.max(0, Math.min(h - targetH, top));
            return Bitmap.createBitmap(src, left, top, targetW, targetH);
        } catch (Exception ignored) {
            return null;
        }
    }
}
