/*
 * Loads the list of saved screen recordings as an RxJava stream. It reads video entries from the
 * screen-recording directory on an io thread, turns each one into a VideoInfoVO through convert,
 * and hands the finished list to subscribers on the Android main thread. A private decode helper
 * builds the TAG string from a static short table.
 */
package com.pd.ScreenRecording.biz.main.list.model;

import com.ido.screen.record.bean.VideoInfo;
import com.pd.ScreenRecording.base.BaseModel;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.util.file.BaseObservableBean;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class VideoListModel extends BaseModel {

    private static short[] encoded = {17309, 17314, 17327, 17326, 17316, 17287, 17314, 17336, 17343, 17286, 17316, 17327, 17326, 17319};
    /**
     * TAG is built during static initialisation from entries 0 to 13. encoded is declared above
     * it, so it is already set when decode runs; if the order were swapped, decode would read a
     * null array and class loading would fail.
     */
    private static String TAG = decode(0, 14, 17355);

    //获取列表数据
    public Observable<List<VideoInfoVO>> getVideoList() {
        // The source emits exactly one list (every video found under the recording path) and then
        // completes, so subscribers get a single onNext.
        return Observable.create(new ObservableOnSubscribe<List<BaseObservableBean>>() {
            @Override
            public void subscribe(ObservableEmitter<List<BaseObservableBean>> e) throws Throwable {
                e.onNext(AVFileUtil.INSTANCE.getVideos(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH()));
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).map(new Function<List<BaseObservableBean>, List<VideoInfoVO>>() {
            @Override
            public List<VideoInfoVO> apply(List<BaseObservableBean> baseObservableBeans) throws Throwable {
                List<VideoInfoVO> list = new ArrayList<>();
                for (BaseObservableBean baseObservableBean : baseObservableBeans) {
                    // Every element must really be a VideoInfo. Any other BaseObservableBean makes
                    // the cast throw, and RxJava passes that exception to the subscriber as
                    // onError.
                    list.add(convert((VideoInfo) baseObservableBean));
                }
                return list;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public List<VideoInfoVO> getVideoListByTime() {
        return null;
    }

    public List<VideoInfoVO> getVideoListByDuration() {
        return null;
    }


    //entity对象转vo对象
    public static VideoInfoVO convert(VideoInfo videoInfo) {
        // Copies eight fields one by one into a new VO. A null videoInfo throws
        // NullPointerException on the first getter.
        VideoInfoVO videoInfoVO = new VideoInfoVO();
        videoInfoVO.setName(videoInfo.getName());
        videoInfoVO.setAlbum(videoInfo.getAlbum());
        videoInfoVO.setArtist(videoInfo.getArtist());
        videoInfoVO.setDisplayName(videoInfo.getDisplayName());
        videoInfoVO.setMimeType(videoInfo.getMimeType());
        videoInfoVO.setPath(videoInfo.getPath());
        videoInfoVO.setSize(videoInfo.getSize());
        videoInfoVO.setDuration(videoInfo.getDuration());
        return videoInfoVO;
    }


    /**
     * Returns a string of end minus start chars. Each char is encoded[start + i] XORed with key,
     * and the result is cut to 16 bits by the char cast. For example, start 0 and end 14 read
     * entries 0 to 13. The call needs 0 <= start <= end <= encoded.length.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(chars);
    }

}
