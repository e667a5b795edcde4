package unnamed

import com.pd.ScreenRecording.util.file.BaseObservableBean

/**
 * One image file found by AVFileUtil.geImgs.
 */
class ImgInfo : BaseObservableBean() {
    var id: Int = 0
    var path: String? = null
    var name: String? = null
}
