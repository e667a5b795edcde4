/*
 * Draws a strip of square video thumbnails that fills the view's width. init reads the side of
 * each square from a dimension resource, and onMeasure also uses it as the height. Whenever the
 * width changes, onSizeChanged starts a GetBitmapTask that decodes evenly spaced frames off the
 * main thread; onPostExecute hands them to returnBitmaps, which stores them, redraws and notifies
 * the listener. setVideo must run before the first width change, since the task reads mVideoPath
 * when it runs.
 */
package com.pd.ScreenRecording.widgets.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import android.util.AttributeSet
import android.util.LongSparseArray
import android.view.View
import com.pd.ScreenRecording.R
import kotlin.math.ceil

class PreFrameView : View {

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    private var viewWidth: Int = 0
    private var mHeightView: Int = 0

    /**
     * 视频路径
     */
    private var mVideoPath: String? = null

    /**
     * 缩略图列表
     */
    private var mBitmapList: LongSparseArray<Bitmap>? = null

    /**
     * 初始化
     */
    private fun init() {
        val resources = context.resources
        mHeightView = resources.getDimensionPixelOffset(R.dimen.frames_video_height)
    }

    /**
     * 测量
     *
     * @param widthMeasureSpec  int
     * @param heightMeasureSpec int
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Desired height is the thumbnail side plus vertical padding; width asks only for padding
        // plus the suggested minimum, so it is normally set by the parent.
        setMeasuredDimension(
            View.resolveSizeAndState(paddingLeft + paddingRight + suggestedMinimumWidth,
                widthMeasureSpec, 1),
            View.resolveSizeAndState(paddingBottom + paddingTop + mHeightView,
                heightMeasureSpec, 1))
    }

    /**
     * 尺寸发生变化
     *
     * @param w    int
     * @param h    int
     * @param oldw int
     * @param oldh int
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only width changes restart loading, because the number of thumbnails depends on the
        // width alone; the new task replaces the reference held in task.
        if (w != oldw) {
            viewWidth = w
            task = GetBitmapTask().apply {
                execute()
            }
        }
    }

    private var task: GetBitmapTask? = null

    private var listener: OnThumbnailLoadingComplete? = null

    fun setOnThumbnailLoadingComplete(listener: OnThumbnailLoadingComplete) {
        this@PreFrameView.listener = listener
    }

    private inner class GetBitmapTask : AsyncTask<Void, Void, LongSparseArray<Bitmap>>() {

        override fun doInBackground(vararg params: Void?): LongSparseArray<Bitmap> {
            val thumbnailList = LongSparseArray<Bitmap>()

            try {
                val mMetadataRetriever = MediaMetadataRetriever()
                mMetadataRetriever.setDataSource(mVideoPath)

                // 时长（毫秒）转为微秒
                val mVideoLength =
                    mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
                        .toInt() * 1000L

                val thumbWidth = mHeightView
                val thumbHeight = mHeightView

                // Thumbnails are square and tile the width, rounding up so the last one may be
                // clipped. Example: width 1000 and side 120 give 9 thumbs, and a 60 s video gives
                // an interval of 6,666,666 microseconds. A width of 0 gives 0 thumbs, the division
                // below throws, and the outer catch returns an empty list.
                val numThumbs =
                    ceil(viewWidth.toFloat() / thumbWidth).toInt()
                val interval = mVideoLength / numThumbs

                for (i in 0 until numThumbs) {
                    try {
                        // Frame 0 uses the retriever's default frame choice; later frames take the
                        // sync frame closest to i * interval.
                        val bitmap = when (i) {
                            0 -> {
                                mMetadataRetriever.getFrameAtTime()
                            }
                            else -> {
                                mMetadataRetriever.getFrameAtTime(
                                    i * interval,
                                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                                )
                            }
                        }
                        // A null or failed frame is caught here and skipped, leaving a gap in the
                        // keys while the loop goes on.
                        try {
                            val bitmap2 =
                                Bitmap.createScaledBitmap(bitmap!!,
                                    thumbWidth,
                                    thumbHeight,
                                    false)
                            // Keys are thumbnail indices, which onDraw relies on for left-to-right
                            // order.
                            thumbnailList.put(i.toLong(), bitmap2)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                mMetadataRetriever.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return thumbnailList
        }

        /**
         * Runs on the main thread, so returnBitmaps can touch the view and the listener directly.
         */
        override fun onPostExecute(thumbnailList: LongSparseArray<Bitmap>) {
            super.onPostExecute(thumbnailList)
            returnBitmaps(thumbnailList)
        }
    }

    private fun returnBitmaps(thumbnailList: LongSparseArray<Bitmap>) {
        mBitmapList = thumbnailList
        invalidate()
        listener?.onComplete()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        mBitmapList?.apply {
            canvas.save()
            var x = 0
            val size = size()
            for (i in 0 until size) {
                // Looks up keys 0 until size() and advances x by each drawn bitmap's width, so
                // thumbnails sit edge to edge from the left.
                val bitmap = get(i.toLong())
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, x.toFloat(), 0F, null)
                    x += bitmap.width
                }
            }
        }
    }

    /**
     * 设置视频地址
     *
     * @param path String
     */
    fun setVideo(path: String) {
        mVideoPath = path
    }

    interface OnThumbnailLoadingComplete {
        fun onComplete()
    }
}
