/*
 * Stands in for the phone's camera under Robolectric. install() adds two cameras to Robolectric's
 * CameraManager: "1" front facing (sensor 270°) and "0" back facing (sensor 90°), with no stream size
 * map, so CameraHelper previews at its fixed 640x480. attach() gives the preview TextureView a
 * SurfaceTexture and tells its listener (CameraHelper) that it is available, as the window system
 * would. pushFrame() hands CameraHelper one YUV_420_888 image whose planes lie over the caller's NV21
 * bytes (Y rowStride w pixelStride 1; U and V rowStride w pixelStride 2, as semi-planar camera HALs
 * give), on the camera's own thread, through the helper's per-image path `onImageAvailable(Image)`:
 * Robolectric's ImageReader can signal frames but its images have no planes, so this replaces the
 * reader's acquireLatestImage() step only.
 */
package com.valmeza.livingdetection.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.valmeza.livingdetection.camera.CameraHelper;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class FakeCamera {

    public static final String FRONT_ID = "1";
    public static final String BACK_ID = "0";

    private static final long WAIT_MS = 5000;

    private final TextureView textureView;
    private long timestampNs;

    private FakeCamera(TextureView textureView) {
        this.textureView = textureView;
    }

    /** Adds camera "1" (front) and "0" (back) to the CameraManager; calling it again is harmless. */
    public static void install(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        addCamera(manager, FRONT_ID, CameraCharacteristics.LENS_FACING_FRONT, 270);
        addCamera(manager, BACK_ID, CameraCharacteristics.LENS_FACING_BACK, 90);
    }

    private static void addCamera(CameraManager manager, String id, int facing, int sensorOrientation) {
        try {
            if (Arrays.asList(manager.getCameraIdList()).contains(id)) {
                return;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadowOf(manager).addCamera(id, characteristics);
    }

    /**
     * Finds the first TextureView at or under root (e.g. the activity's decor view), gives it a
     * SurfaceTexture and reports it available to its SurfaceTextureListener. Call on the main thread,
     * before or after CameraHelper.start().
     */
    public static FakeCamera attach(View root) {
        TextureView view = findTextureView(root);
        if (view == null) {
            throw new IllegalArgumentException("no TextureView under " + root);
        }
        if (!view.isAvailable()) {
            SurfaceTexture texture = new SurfaceTexture(0);
            view.setSurfaceTexture(texture);
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            if (listener != null) {
                // An unlaid-out view is 0x0, so the size reported here is at least 1. The window
                // system reports the laid-out size instead.
                listener.onSurfaceTextureAvailable(texture, Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
            }
        }
        return new FakeCamera(view);
    }

    private static TextureView findTextureView(View view) {
        if (view instanceof TextureView) {
            return (TextureView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextureView found = findTextureView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Delivers one NV21 frame to the running CameraHelper on its camera thread and returns once the
     * helper (and its listener's onImageData) has handled it. Waits up to 5 s for the camera to be
     * opened and previewing; returns false when no helper is previewing on the view (never started,
     * or stopped).
     */
    public boolean pushFrame(byte[] nv21, int width, int height) {
        if (nv21.length < width * height * 3 / 2) {
            throw new IllegalArgumentException("NV21 frame too short for " + width + "x" + height);
        }
        CameraHelper helper = awaitPreviewing();
        if (helper == null) {
            return false;
        }
        Handler handler = ReflectionHelpers.getField(helper, "mBackgroundHandler");
        if (handler == null) {
            return false;
        }
        // Frames are stamped 33,333,333 ns apart (30 fps), starting at 33,333,333 for the first. A
        // real camera stamps them from its sensor clock.
        Image image = new Nv21Image(nv21, width, height, timestampNs += 33_333_333L);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        boolean posted = handler.post(() -> {
            try {
                ReflectionHelpers.callInstanceMethod(helper, "onImageAvailable", ClassParameter.from(Image.class, image));
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                image.close();
                done.countDown();
            }
        });
        if (!posted) {
            return false;
        }
        try {
            if (!done.await(WAIT_MS * 2, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("frame not handled within " + (WAIT_MS * 2) + " ms");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        if (failure.get() != null) {
            throw new IllegalStateException("CameraHelper failed on a frame", failure.get());
        }
        return true;
    }

    /** The CameraHelper listening on the view once its capture session runs, or null. */
    private CameraHelper awaitPreviewing() {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
            if (listener instanceof CameraHelper) {
                CameraHelper helper = (CameraHelper) listener;
                boolean started = ReflectionHelpers.<Boolean>getField(helper, "mStarted");
                if (!started) {
                    return null;
                }
                if (ReflectionHelpers.getField(helper, "mCaptureSession") != null) {
                    return helper;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                return null;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /** An NV21 frame of uniform luma and neutral chroma. */
    public static byte[] frame(int width, int height, int luma) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) luma);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }

    /** A YUV_420_888 image whose three planes are views over one NV21 array. */
    private static final class Nv21Image extends Image {
        private final int width;
        private final int height;
        private final long timestamp;
        private Plane[] planes;

        Nv21Image(byte[] nv21, int width, int height, long timestamp) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            int ySize = width * height;
            int vuSize = nv21.length - ySize;
            planes = new Plane[] {
                    new ArrayPlane(ByteBuffer.wrap(nv21, 0, ySize).slice(), width, 1),
                    new ArrayPlane(ByteBuffer.wrap(nv21, ySize + 1, vuSize - 1).slice(), width, 2), // U
                    new ArrayPlane(ByteBuffer.wrap(nv21, ySize, vuSize - 1).slice(), width, 2),     // V
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            if (planes == null) {
                throw new IllegalStateException("Image is already closed");
            }
            return planes.clone();
        }

        @Override
        public void close() {
            planes = null;
        }
    }

    private static final class ArrayPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        ArrayPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer.duplicate();
        }
    }
}
