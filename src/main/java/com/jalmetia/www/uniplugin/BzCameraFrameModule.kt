/*
 * Lets page script zoom and freeze the on-screen camera preview by working directly on the native
 * view tree. setZoom and capture each walk the decor view for a visible TextureView or SurfaceView
 * under a page rectangle given in density-independent units, and take the smallest match. Zoom
 * uses a transform matrix on a TextureView and view scaling on a SurfaceView. Capture grabs a
 * frame, shows it over the preview as an overlay ImageView, and writes a JPEG on a background
 * thread. The zoom fields link setZoom to capture, the orientation listener supplies the capture
 * rotation, and busy plus generation keep one capture in flight while release drops stale
 * callbacks.
 */
package com.jalmetia.www.uniplugin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.OrientationEventListener
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.alibaba.fastjson.JSONObject
import com.jalmetia.www.BzOrientationGate

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

class BzCameraFrameModule : UniModule() {
    /**
     * Timeouts, PixelCopy results and writer results all run through this handler, so module state
     * is changed only on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * With a single thread, JPEG writes run one at a time and off the UI thread.
     */
    private val writer = Executors.newSingleThreadExecutor()

    private var orientationListener: OrientationEventListener? = null
    /**
     * The view that setZoom last scaled, or null once resetZoom has run.
     */
    private var zoomView: View? = null
    /**
     * Set only on the SurfaceView path, because capture must crop the PixelCopy output itself to
     * match this factor.
     */
    private var surfaceZoom = 1f
    /**
     * Screen bounds of zoomView, recorded before scaling, so both tree walks still see its
     * unscaled area.
     */
    private var surfaceBounds: Rect? = null
    /**
     * The TextureView transform at the moment the view was chosen, so each zoom is applied to this
     * base and restored from it.
     */
    private var baseZoomMatrix = Matrix()
    /**
     * True from the start of capture until release runs. Both setZoom and a second capture are
     * refused meanwhile, and a successful save leaves it set.
     */
    private var busy = false
    // Bumped on every release so that late callbacks from an older capture are ignored.
    private var generation = 0
    private var frozen: ImageView? = null
    private var overlayHost: ViewGroup? = null
    /**
     * Last rotation in degrees reported by the orientation listener. It is 0 until the first
     * change, and capture snapshots it.
     */
    private var captureRotation = 0

    @UniJSMethod(uiThread = true)
    fun watchOrientation(options: JSONObject, callback: UniJSCallback) {
        // The previous listener is disabled first, so only one listener ever reports.
        orientationListener?.disable()
        if (!options.getBooleanValue("enabled")) {
            orientationListener = null
            return
        }
        // With no activity, the method returns without invoking the callback.
        val activity = BzOrientationGate.currentActivity() ?: return
        orientationListener = object : OrientationEventListener(activity) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) return
                @Suppress("DEPRECATION")
                val rotation =
                    (((orientation + 45) / 90 * 90 % 360) +
                        activity.windowManager.defaultDisplay.rotation * 90) % 360
                // Only changes are reported. The kept-alive callback lets later changes reuse it.
                if (captureRotation == rotation) return
                captureRotation = rotation
                callback.invokeAndKeepAlive(mapOf("rotation" to rotation))
            }
        }.apply {
            enable()
        }
        // Reports the current value right away, before any sensor event.
        callback.invokeAndKeepAlive(mapOf("rotation" to captureRotation))
    }

    @UniJSMethod(uiThread = true)
    fun setZoom(options: JSONObject, callback: UniJSCallback) {
        val activity = BzOrientationGate.currentActivity()
        // While a capture is busy the preview is frozen, so zoom is refused.
        if (activity == null || busy) {
            callback.invoke(mapOf("error" to "相机未就绪"))
            return
        }
        val candidates = mutableListOf<View>()
        val density = activity.resources.displayMetrics.density
        // The centre of the requested rectangle, in pixels. For left 0, width 360 and density 3, x
        // is 180 × 3 = 540.
        val x =
            ((options.getDoubleValue("left") + options.getDoubleValue("width") / 2) * density)
        val y =
            ((options.getDoubleValue("top") + options.getDoubleValue("height") / 2) * density)
        walkForZoom(x, y, candidates, activity.window.decorView)
        val view =
            candidates.minByOrNull { it.width.toLong() * it.height } ?: run {
                callback.invoke(mapOf("error" to "当前相机不支持倍率切换"))
                return
            }
        // When the target view changes, the old one is restored first. Its base matrix and
        // unscaled screen bounds are then recorded.
        if (zoomView !== view) {
            resetZoom(null)
            zoomView = view
            if (view is TextureView) baseZoomMatrix = view.getTransform(null)
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            surfaceBounds = Rect(
                location[0],
                location[1],
                location[0] + view.width,
                location[1] + view.height,
            )
        }
        // Zoom is clamped to 1..4, so 0.5 becomes 1 and 6 becomes 4.
        val zoom = options.getFloatValue("zoom").coerceIn(1f, 4f)
        if (view is TextureView) {
            // The scale is applied to a copy of the base matrix about the view centre, so repeated
            // calls replace the zoom rather than multiply it.
            view.setTransform(Matrix(baseZoomMatrix).apply {
                postScale(zoom, zoom, view.width / 2f, view.height / 2f)
            })
        } else {
            (view.parent as? ViewGroup)?.clipChildren = true
            view.pivotX = view.width / 2f
            view.pivotY = view.height / 2f
            view.scaleX = zoom
            view.scaleY = zoom
            surfaceZoom = zoom
        }
        callback.invoke(mapOf("zoom" to zoom))
    }

    private fun walkForZoom(x: Double, y: Double, result: MutableList<View>, view: View) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown) return
        // Only surfaces with live content can be zoomed.
        val ready =
            (view is TextureView && view.isAvailable) ||
                (view is SurfaceView && view.holder.surface.isValid)
        if (ready) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            // A scaled SurfaceView keeps the bounds it had before zooming.
            val bounds =
                if (view === zoomView && view is SurfaceView && surfaceBounds != null) {
                    surfaceBounds!!
                } else {
                    Rect(
                        location[0],
                        location[1],
                        location[0] + view.width,
                        location[1] + view.height,
                    )
                }
            // Edges are half-open, so a point on the right or bottom edge misses.
            if (x >= bounds.left && x < bounds.right && y >= bounds.top && y < bounds.bottom)
                result.add(view)
        }
        // The walk goes depth-first through all children and collects every match, not only the
        // first.
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) walkForZoom(x, y, result, view.getChildAt(index))
        }
    }

    @UniJSMethod(uiThread = true)
    fun resetZoom(options: JSONObject?) {
        // A TextureView gets its base matrix back and any other view gets scale 1. The pivot is
        // left as set.
        zoomView?.let {
            if (it is TextureView) it.setTransform(baseZoomMatrix)
            else {
                it.scaleX = 1f
                it.scaleY = 1f
            }
        }
        zoomView = null
        surfaceZoom = 1f
        surfaceBounds = null
    }

    @UniJSMethod(uiThread = false)
    fun cropImage(options: JSONObject, callback: UniJSCallback) {
        try {
            val output = mUniSDKInstance.context.cacheDir
            val data = options.getString("image") ?: throw IllegalArgumentException("缺少图片")
            val result =
                NativeImageCrop.crop(
                    Base64.decode(data.substringAfter(','), Base64.DEFAULT),
                    output,
                    options.getDoubleValue("x"),
                    options.getDoubleValue("y"),
                    options.getDoubleValue("w"),
                    options.getDoubleValue("h"),
                )
            callback.invoke(
                mapOf(
                    "path" to result.file.absolutePath,
                    "width" to result.width,
                    "height" to result.height,
                    "sourceWidth" to result.sourceWidth,
                    "sourceHeight" to result.sourceHeight,
                ),
            )
        } catch (error: Exception) {
            // Any failure, including a missing image or bad Base64, goes back as an error. The
            // exception message is used when there is one.
            callback.invoke(mapOf("error" to (error.message ?: "图片裁剪失败，请重试")))
        }
    }

    @UniJSMethod(uiThread = true)
    fun release(options: JSONObject?) {
        // Earlier timeouts, PixelCopy callbacks and write results compare against their snapshot
        // of generation, so they become no-ops.
        generation += 1
        busy = false
        frozen?.let { image ->
            overlayHost?.overlay?.remove(image)
            image.setImageDrawable(null)
        }
        frozen = null
        overlayHost = null
    }

    @UniJSMethod(uiThread = true)
    fun capture(options: JSONObject, callback: UniJSCallback) {
        // Only one capture may run at a time.
        if (busy) {
            callback.invoke(mapOf("error" to "正在拍摄，请稍候"))
            return
        }
        val activity = BzOrientationGate.currentActivity()
        if (activity == null) {
            callback.invoke(mapOf("error" to "相机页面未就绪"))
            return
        }
        // Clears any earlier frozen frame and bumps generation before the snapshot below.
        release(null)
        busy = true
        // Generation, rotation and zoom are snapshotted so later changes cannot alter this
        // capture.
        val current = generation
        val rotation = captureRotation
        val keepPreview = options.getBooleanValue("preservePreview")
        val zoom = surfaceZoom
        val root = activity.window.decorView as ViewGroup
        val density = activity.resources.displayMetrics.density
        // The requested frame in screen pixels, used to find the surface that covers it.
        val frame =
            Rect(
                (options.getDoubleValue("left") * density).toInt(),
                (options.getDoubleValue("top") * density).toInt(),
                ((options.getDoubleValue("left") + options.getDoubleValue("width")) * density)
                    .toInt(),
                ((options.getDoubleValue("top") + options.getDoubleValue("height")) * density)
                    .toInt(),
            )
        val timeout = Runnable {
            failCapture(current, callback, "拍摄超时，请重新拍摄或从相册上传")
        }
        // If the frame is neither accepted nor failed within 6 seconds, the capture fails. A stale
        // timeout is ignored by failCapture.
        main.postDelayed(timeout, 6000)
        val candidates = mutableListOf<Pair<View, Rect>>()
        walkForCapture(frame, candidates, root)
        val source =
            candidates.minByOrNull { it.second.width().toLong() * it.second.height() } ?: run {
                main.removeCallbacks(timeout)
                failCapture(current, callback, "未取得相机画面，请重新打开相机")
                return
            }
        val view = source.first
        val bounds = source.second
        try {
            if (view is TextureView && view.isAvailable) {
                // getBitmap returns synchronously. A null result throws and ends in the catch
                // below.
                val frameBitmap = view.bitmap ?: throw IllegalStateException()
                accept(current, timeout, root, activity, callback, keepPreview, rotation, frameBitmap, bounds)
                return
            }
            // PixelCopy from a SurfaceView needs API 24 or later and a valid surface.
            if (view !is SurfaceView || Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
                !view.holder.surface.isValid) {
                main.removeCallbacks(timeout)
                failCapture(current, callback, "当前设备不支持预览取帧，请从相册上传")
                return
            }
            // The bitmap matches the view's unscaled size.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(
                view,
                bitmap,
                { result ->
                    if (result == PixelCopy.SUCCESS) {
                        // A scaled SurfaceView is copied unscaled, so crop its centre to match the zoom.
                        val frameBitmap = if (zoom > 1f) {
                            // For a 1080×1920 copy at zoom 2, the crop is 540×960 at offset (270,
                            // 480).
                            val cropWidth = (bitmap.width / zoom).toInt().coerceAtLeast(1)
                            val cropHeight = (bitmap.height / zoom).toInt().coerceAtLeast(1)
                            Bitmap.createBitmap(
                                bitmap,
                                (bitmap.width - cropWidth) / 2,
                                (bitmap.height - cropHeight) / 2,
                                cropWidth,
                                cropHeight,
                            ).also { if (it !== bitmap) bitmap.recycle() }
                        } else bitmap
                        accept(
                            current,
                            timeout,
                            root,
                            activity,
                            callback,
                            keepPreview,
                            rotation,
                            frameBitmap,
                            bounds,
                        )
                    }
                    else {
                        bitmap.recycle()
                        main.removeCallbacks(timeout)
                        failCapture(current, callback, "未取得相机帧，请重试")
                    }
                },
                main,
            )
        } catch (_: Exception) {
            // Covers exceptions from getBitmap, createBitmap or the PixelCopy request itself.
            main.removeCallbacks(timeout)
            failCapture(current, callback, "拍摄失败，请重新打开相机")
        }
    }

    private fun failCapture(current: Int, callback: UniJSCallback, message: String) {
        // Stale failures are dropped. Otherwise release clears busy and the overlay before the
        // error is reported.
        if (current != generation) return
        release(null)
        callback.invoke(mapOf("error" to message))
    }

    private fun accept(
        current: Int,
        timeout: Runnable,
        root: ViewGroup,
        activity: Activity,
        callback: UniJSCallback,
        keepPreview: Boolean,
        rotation: Int,
        frame: Bitmap,
        bounds: Rect,
    ) {
        // A frame from an earlier generation is recycled and discarded.
        if (current != generation) {
            frame.recycle()
            return
        }
        main.removeCallbacks(timeout)
        val rootLocation = IntArray(2)
        root.getLocationOnScreen(rootLocation)
        // Views in an overlay are not laid out by their parent, so layout is set by hand at the
        // surface bounds, relative to the root. FIT_XY stretches the frame to those bounds,
        // including a centre crop taken for zoom.
        val image =
            ImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_XY
                setImageBitmap(frame)
                layout(
                    bounds.left - rootLocation[0],
                    bounds.top - rootLocation[1],
                    bounds.right - rootLocation[0],
                    bounds.bottom - rootLocation[1],
                )
            }
        root.overlay.add(image)
        overlayHost = root
        frozen = image
        // "frozen" is sent first on the kept-alive callback, and "saved" or an error follows.
        callback.invokeAndKeepAlive(mapOf("phase" to "frozen"))
        writer.execute {
            val path =
                try {
                    val file = File(activity.cacheDir, "ai-shutter-${System.nanoTime()}.jpg")
                    // The pixels are rotated only when the preview is not kept. With keepPreview
                    // the image is saved unrotated and the rotation goes back to script instead.
                    val output =
                        if (keepPreview || rotation == 0) frame
                        else {
                            val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
                            // A 90 or 270 rotation swaps width and height in the new bitmap.
                            Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
                        }
                    try {
                        FileOutputStream(file).use {
                            // A false result from compress throws, so the path becomes null.
                            check(output.compress(Bitmap.CompressFormat.JPEG, 95, it))
                        }
                    } finally {
                        // Only the rotated copy is recycled. The original frame is still shown in
                        // the overlay.
                        if (output !== frame) output.recycle()
                    }
                    file.absolutePath
                } catch (_: Exception) {
                    null
                }
            main.post {
                // If a release happened during the write, the saved file is deleted and nothing is
                // reported.
                if (current != generation) {
                    path?.let { File(it).delete() }
                    return@post
                }
                if (path == null) {
                    failCapture(current, callback, "照片保存失败，请重试")
                    return@post
                }
                // The final result leaves busy set and the frozen overlay shown until release is
                // called.
                callback.invoke(
                    mapOf(
                        "path" to path,
                        "phase" to "saved",
                        "rotation" to if (keepPreview) rotation else 0,
                    ),
                )
            }
        }
    }

    private fun walkForCapture(frame: Rect, result: MutableList<Pair<View, Rect>>, view: View) {
        // Views smaller than 16 px on either side, and hidden subtrees, are skipped. Surface
        // readiness is checked later, in capture.
        if (!view.isShown || view.width < 16 || view.height < 16) return
        if (view is TextureView || view is SurfaceView) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val bounds =
                if (view === zoomView && view is SurfaceView && surfaceBounds != null) {
                    // A copy of surfaceBounds, so the stored rectangle is never shared with the
                    // result.
                    Rect(surfaceBounds)
                } else {
                    Rect(
                        location[0],
                        location[1],
                        location[0] + view.width,
                        location[1] + view.height,
                    )
                }
            // Only surfaces covering more than 70% of the requested frame count.
            val visible = Rect(bounds)
            // intersect cuts visible down to the overlap. For a 1000×1000 frame, the overlap must
            // exceed 700,000 px².
            if (visible.intersect(frame) &&
                visible.width().toLong() * visible.height() > frame.width().toLong() * frame.height() * 0.7) {
                result.add(view to bounds)
            }
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) walkForCapture(frame, result, view.getChildAt(index))
        }
    }

    /**
     * Undoes the zoom, stops the sensor and invalidates any capture before the writer shuts down.
     * Writes already queued still run, and their results are dropped as stale.
     */
    override fun onActivityDestroy() {
        resetZoom(null)
        orientationListener?.disable()
        orientationListener = null
        release(null)
        writer.shutdown()
        super.onActivityDestroy()
    }
}
