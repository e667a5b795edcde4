package com.pd.ScreenRecording.util.file

/**
 * Common type of the file beans that AVFileUtil lists (VideoInfo, ImgInfo).
 */
open class BaseObservableBean
