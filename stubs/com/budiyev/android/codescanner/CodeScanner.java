/*
 * Stand-in for com.budiyev.android.codescanner.CodeScanner (library com.budiyev.android:code-scanner,
 * not served here). Its "camera" is the image file (PNG/JPEG) named by the system property
 * codescanner.camera.image: startPreview decodes a QR code from that picture with zxing on a
 * background thread and hands the result to the decode callback once. No file, no picture or no code
 * found: nothing is delivered.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CodeScanner {
    public static final String CAMERA_IMAGE_PROPERTY = "codescanner.camera.image";

    private volatile DecodeCallback decodeCallback;
    private volatile boolean previewActive;

    /** The view only stands where the preview would be; the picture comes from the file. */
    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    /** Starts one scan of the camera image, unless a scan is already running. */
    public synchronized void startPreview() {
        if (previewActive) {
            return;
        }
        previewActive = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result result = decodeCameraImage();
                DecodeCallback callback = decodeCallback;
                synchronized (CodeScanner.this) {
                    if (!previewActive) {
                        return;
                    }
                    previewActive = false;
                }
                if (result != null && callback != null) {
                    callback.onDecoded(result);
                }
            }
        }, "CodeScanner decoder").start();
    }

    /** Stops the preview; a scan still running delivers nothing. */
    public synchronized void releaseResources() {
        previewActive = false;
    }

    private static Result decodeCameraImage() {
        String path = System.getProperty(CAMERA_IMAGE_PROPERTY);
        if (path == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new QRCodeReader().decode(image);
        } catch (ReaderException e) {
            return null;
        }
    }
}
