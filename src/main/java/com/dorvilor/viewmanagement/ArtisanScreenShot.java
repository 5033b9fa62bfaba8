/*
 * Captures an activity's decor view as a bitmap shrunk to fit the canvas limits, saves it as a
 * JPEG in the app's cache directory and sends it as a multipart upload to the reflector host or to
 * an S3 bucket. captureAndUpload draws on the UI thread, then upload hands the bitmap to the
 * service's executor, where compressing, building the upload and the transfer run. The upload type
 * given at construction picks the destination and the fields sent: the hierarchy text goes only to
 * the reflector and the filename is used only in the S3 key.
 */
package com.dorvilor.viewmanagement;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dorvilor.analytics.AnalyticsUtils;
import com.dorvilor.error.ArtisanException;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanConstants;
import com.dorvilor.utils.ArtisanDebug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class ArtisanScreenShot {
    public enum UploadType {
        S3, REFLECTOR
    };
    private IArtisanService service = null;
    private Activity activity = null;
    private String serializedHierarchy = null;
    private String filename = null;
    private UploadType uploadType = UploadType.S3;

    public ArtisanScreenShot(IArtisanService service, Activity activity,
            String serializedHierarchy, String filename, UploadType type) {
        this.service = service;
        this.activity = activity;
        this.serializedHierarchy = serializedHierarchy;
        this.filename = filename;
        this.uploadType = type;
    }

    /**
     * A view with zero width or height, as before layout, would give a zero-sized bitmap, so it
     * throws instead.
     */
    private Bitmap screenShot(View view, float maxWidth, float maxHeight) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new ArtisanException("couldn't capture screenshot");
        }

        // scale the view down so it fits inside maxWidth x maxHeight, keeping its aspect ratio
        float widthAspect = maxWidth / view.getWidth();
        float heightAspect = maxHeight / view.getHeight();
        // Taking the smaller ratio makes both sides fit; e.g. a 1080x1920 view into 400x600 gives
        // ratios 0.370 and 0.3125, so scale 0.3125 and a 337x600 bitmap once the int casts
        // truncate. A view smaller than the limits is scaled up.
        float scale = Math.min(widthAspect, heightAspect);

        float scaledWidth = view.getWidth() * scale;
        float scaledHeight = view.getHeight() * scale;
        Bitmap bitmap = Bitmap.createBitmap((int) scaledWidth, (int) scaledHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The view draws in its own coordinates, so the canvas scale maps them onto the smaller
        // bitmap.
        canvas.scale(scale, scale);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Returns null when the upload type matches neither branch, e.g. null; upload() checks for
     * that.
     */
    public ArtisanMultipartUpload buildUpload(File screenShot) throws IOException {
        ArtisanMultipartUpload upload = null;
        String activityName = AnalyticsUtils.getScreenName(activity);
        if (uploadType == UploadType.REFLECTOR) {
            String url = service.getConfiguration().getReflectorHostPort();
            String deviceId = service.getState().getCanvasSocketId();
            upload = ArtisanMultipartUpload.reflectorUpload(screenShot, url, serializedHierarchy, deviceId, activityName);
        } else if (uploadType == UploadType.S3) {
            URL url = service.getState().getAwsBucketURL();
            // The key has the form apps/<app id>/<screen name>/<filename>.
            String key = "apps/" + service.getConfiguration().getAppID() + "/"
                    + activityName + "/" + filename ;
            upload = ArtisanMultipartUpload.s3Upload(screenShot, url.toString(), key);
        }
        return upload;
    }

    public void captureAndUpload() {
        final View v = activity.getWindow().getDecorView();
        // Drawing happens here on the UI thread; the slower file and network work is passed on in
        // upload().
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A screen not yet laid out gives no screenshot; a later capture takes it.
                try {
                    final Bitmap b = screenShot(v, ArtisanConstants.CANVAS_SIZE_X, ArtisanConstants.CANVAS_SIZE_Y);
                    upload(b);
                } catch (ArtisanException e) {
                    ArtisanDebug.e("couldn't capture screenshot", e);
                }
            }
        });
    }
    private void upload(final Bitmap bitmap) {
        service.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                File outputDir = service.getContext().getCacheDir();
                try {
                    File screenShot = File.createTempFile("screenshot", "jpeg", outputDir);
                    FileOutputStream ostream = new FileOutputStream(screenShot);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, ostream);
                    ostream.close();
                    // Recycled only after compress has written the pixels; nothing reads the
                    // bitmap afterwards.
                    bitmap.recycle();
                    ArtisanMultipartUpload upload = buildUpload(screenShot);
                    if (upload != null) {
                        boolean success = upload.runTransfer();
                        if (success) {
                            ArtisanDebug.d("screenshot successfully sent!");
                        }

                    }
                } catch (IOException e) {
                    // Logged here: a throw on the executor thread would end in a future no one
                    // reads.
                    ArtisanDebug.e("couldn't save screenshot", e);
                }
            }
        });
    }
}
