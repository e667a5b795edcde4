/*
 * Shows the device's recorded videos as a swipe-to-refresh list and hands each row's buttons off
 * to playback, GIF conversion, a toast or a delete confirmation. The list is fetched from
 * VideoListModel in getVideoList, which runs on every resume and every pull-to-refresh, and the
 * results replace the adapter's data wholesale. GIF conversion runs GifExtractor inside an RxJava
 * Observable, which reports progress through a ProgressDialog and emits success or failure to an
 * observer on the main thread. The list subscriptions are collected in mDisposable and cleared in
 * onDestroyView, where MediaKit is also cancelled. Every user-visible string and log tag is built
 * at runtime by decryptString from a short array and a key.
 */
package com.pd.ScreenRecording.biz.main.list;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalnolin.mediakit.MediaKit;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.ido.screen.record.togif.GifExtractor;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.base.BaseFragment;
import com.pd.ScreenRecording.biz.main.list.model.VideoInfoVO;
import com.pd.ScreenRecording.biz.main.list.model.VideoListModel;
import com.pd.ScreenRecording.biz.video_compress.VideoCompressAct;
import com.pd.ScreenRecording.biz.video_play.VideoPlayAct;
import com.pd.ScreenRecording.util.date_time.TimeUtil;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.util.glide.GlideHelper;
import com.pd.ScreenRecording.widgets.RoundCornerImageView;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoiceDialog;
import com.pd.ScreenRecording.widgets.dialog.ProgressDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

public class VideoListFrag extends BaseFragment {
	// Encoded string data; must be initialized before TAG
	private static short[] encodedShorts = {32705, 32718, 32708, 32722, 32719, 32713, 32708, 32654, 32713, 32718, 32724, 32709, 32718, 32724, 32654, 32705, 32707, 32724, 32713, 32719, 32718, 32654, 32752, 32745, 32739, 32747, 28641, 28654, 28644, 28658, 28655, 28649, 28644, 28590, 28649, 28654, 28660, 28645, 28654, 28660, 28590, 28641, 28643, 28660, 28649, 28655, 28654, 28590, 28615, 28613, 28628, 28639, 28611, 28623, 28622, 28628, 28613, 28622, 28628, 22947, 22956, 22950, 22960, 22957, 22955, 22950, 23020, 22955, 22956, 22966, 22951, 22956, 22966, 23020, 22945, 22947, 22966, 22951, 22949, 22957, 22960, 22971, 23020, 22925, 22930, 22919, 22924, 22915, 22912, 22926, 22919, 28190, 28161, 28172, 28173, 28167, 28231, 28226, -4120, 7432, 6758, 12567, -31380, 16680, 24202, 20445, -30941, 29929, -21139, 26921, -21670, -142, -17861, -26161, -27402, -21848, -15859, -15822, -15809, -15810, -15820, -15849, -15822, -15832, -15825, -15843, -15831, -15814, -15812, -14792, -14792, -14792, -14792, -14737, -14836, -14836, -14737, -14811, -14811, -14737, -14839, -14839, -14737, -14804, -14804, -14737, -14798, -14798, -11080, -11023, -11009, -11024, -26440, -26489, -26486, -26485, -26495, -26462, -26489, -26467, -26470, -26456, -26468, -26481, -26487, -18187, -18188, -18232, -18177, -18199, -18193, -18185, -18177, -18272, -18246, 24232, 24215, 24218, 24219, 24209, 24242, 24215, 24205, 24202, 24248, 24204, 24223, 24217};
	/**
	 * The range 175 to 188 yields a 13-character tag, read from the outer class's array.
	 */
	private static String TAG = decryptString(175, 188, 24318);

    public static VideoListFrag newInstance() {
        return new VideoListFrag();
    }

    private RelativeLayout mRlBanner;
    private SwipeRefreshLayout mSrl;
    private RecyclerView mRecyclerView;
    private RvAdapter mAdapter;
    /**
     * Holds the list-loading subscriptions so that onDestroyView can clear them before the views
     * they update go away.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();
    private VideoListModel model = new VideoListModel();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before initData, because initData attaches the refresh listener and
        // the adapter to views that initViews looks up.
        mRoot = inflater.inflate(R.layout.frag_list, container, false);
        initViews(mRoot);
        initData();
        return mRoot;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the subscriptions stops a list load that finishes late from calling into the
		// adapter or refresh layout after the view is gone.
		mDisposable.clear();
		MediaKit kit = MediaKit.instance(requireContext());
		kit.cancel();
	}

	@Override
    public void onResume() {
        super.onResume();
        String tag = decryptString(152, 165, -26386);
        String message = decryptString(165, 175, -18278);
        Log.d(tag, message);
        // Reloading on every resume keeps the list current after returning from playback, or after
        // a GIF or deletion changed the files.
        getVideoList();
    }


    @Override
    public void initViews(View view) {
        mRlBanner = view.findViewById(R.id.fl_fl_banner);
        mSrl = view.findViewById(R.id.srl_fl);
        mRecyclerView = view.findViewById(R.id.rv_fl);
    }

	@Override
    protected void initData() {
        // A pull-to-refresh reloads through the same path as onResume, and getVideoList's
        // callbacks are what stop the spinner again.
        mSrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getVideoList();
            }
        });
		mAdapter = new RvAdapter();
        // Only views registered here produce child-click callbacks, so each id handled in the
        // switch below must also appear in this list.
        mAdapter.addChildClickViewIds(R.id.iv_il_cover, R.id.iv_il_play, R.id.iv_il_gif, R.id.iv_il_compress, R.id.iv_il_cut, R.id.iv_il_more);
        mAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            // This array shadows the fragment's, so the decryptString calls inside this listener
            // index these four elements, not the outer table.
            private static short[] encodedShorts = {30559, -26172, 29996, 19894};

            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The position comes from the adapter's current data, so the item is looked up in
                // the same list that the row was bound from.
                VideoInfoVO data = (VideoInfoVO) adapter.getData().get(position);
                switch (view.getId()) {
                    // Tapping the play icon or the cover does the same thing: it opens the player
                    // with the video's file path.
                    case R.id.iv_il_play:
						String s = data.getPath();
						navToVideoPlay(s);
                        break;
                    case R.id.iv_il_cover:
						String s1 = data.getPath();
						navToVideoPlay(s1);
                        break;
                    case R.id.iv_il_gif:
						videoToGif(data);
                        break;
                    case R.id.iv_il_compress:
						// The compress and cut buttons both show one and the same toast, because
						// both decode the same range with the same key.
						String compressToast = decryptString(0, 4, 4659);
						ToastUtils.showShort(compressToast);
                        break;
                    case R.id.iv_il_cut:
						String cutToast = decryptString(0, 4, 4659);
						ToastUtils.showShort(cutToast);
                        break;
                    case R.id.iv_il_more:
                        showDeleteDialog(position, data);
                        break;
                }
            }

			// Builds a string of end minus start characters: each short at start+i is XORed with
			// key and its low 16 bits are taken as a char. For example, (0, 4, k) reads elements 0
			// to 3 and returns 4 chars. Equal bounds give an empty string, and a range outside the
			// array throws.
			private static String decryptString(int start, int end, int key) {
				char[] chars = new char[end - start];
				for (int i = 0; i < end - start; i++) {
					chars[i] = (char) (encodedShorts[start + i] ^ key);
				}
				return new String(chars);
			}
        });
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        mRecyclerView.setAdapter(mAdapter);
    }

    private void showDeleteDialog(int position, VideoInfoVO data) {
		// The five strings decoded here are the title, body, button labels and fragment tag of the
		// confirmation dialog.
		String title = decryptString(102, 106, -10420);
		String content = decryptString(106, 112, -179);
		String positiveText = decryptString(112, 114, -15787);
		String negativeText = decryptString(114, 116, -14560);
		String str = decryptString(116, 129, -15781);
		DoubleChoiceDialog.Builder mBuilder = new DoubleChoiceDialog.Builder()
				.setTitle(title)
				.setContent(content)
				.setPositiveText(positiveText)
				.setNegativeText(negativeText)
				.setPositiveEm(true)
				.setListener(new DoubleChoiceDialog.ButtonClickListener() {
					@Override
					public void onClickPositive(DoubleChoiceDialog dialogFragment) {
						// position is the row index when "more" was tapped, so this removal
						// assumes the adapter's list has not been replaced or reordered while the
						// dialog was open.
						mAdapter.getData().remove(position);
						mAdapter.notifyDataSetChanged();
						// After the last row is removed, the empty-state layout is shown in place
						// of a blank list.
						if (mAdapter.getData().size() == 0) {
							mAdapter.setEmptyView(R.layout.empty_view_video_list);
						}
						// The row is removed from the list first and the file on disk afterwards,
						// so the UI updates even while the file call is still running.
						AVFileUtil.INSTANCE.deleteFile(getActivity(), data.getPath(), false);
						dialogFragment.dismiss();
					}

					@Override
					public void onClickNegative(DoubleChoiceDialog dialogFragment) {
						dialogFragment.dismiss();
					}
				});
		DoubleChoiceDialog dialog = mBuilder.build();
		// str, decoded from the range 116 to 129, is used as the fragment-manager tag for the
		// dialog.
		dialog.show(getActivity().getSupportFragmentManager(), str);

	}

	private void videoCompress(VideoInfoVO data) {
		String s = data.getPath();
		VideoCompressAct.actionStart(getActivity(), s);

	}


    /**
     * 视频转GIF
     * @param data 对应目标视频
     */
    private void videoToGif(VideoInfoVO data) {
        // The output name is built from a date pattern (range 129 to 148) applied to the current
        // time, followed by a 4-character suffix (range 148 to 152), so each conversion normally
        // gets a fresh file name.
        final DateFormat dateFormat = new SimpleDateFormat(decryptString(129, 148, -14783));
        final Date date = Calendar.getInstance().getTime();
        // The image directory is created before the path is handed to the extractor, so that the
        // output file has a parent folder to be written into.
        AVFileUtil.INSTANCE.createDirectory(AVFileUtil.INSTANCE.getSCREEN_IMG_PATH());
        String tempFileName = AVFileUtil.INSTANCE.getSCREEN_IMG_PATH() + dateFormat.format(date) + decryptString(148, 152, -11114);
		// The work inside subscribe is set to run on the io scheduler, and observeOn moves the
		// observer's callbacks to the main thread for logging and toasts.
		Observable.create(new ObservableOnSubscribe<Unit>() {
            // This array belongs to this ObservableOnSubscribe, and its decryptString reads from
            // it. It supplies the progress dialog's 7-character title and 14-character tag.
            private static short[] encodedShorts = {22349, 17946, 20967, -8468, -8478, -8467, -28506, -13652, -13682, -13677, -13669, -13682, -13671, -13681, -13681, -13640, -13675, -13667, -13680, -13677, -13669};

            @Override
            public void subscribe(final ObservableEmitter<Unit> emitter) throws Throwable {
				final GifExtractor extractor = new GifExtractor();
                // Cancelling the dialog stops the extractor and closes the dialog. Nothing is
                // emitted in that case, so the observer below gets no callback at all.
                ProgressDialog.CancelListener cancelListener = new ProgressDialog.CancelListener() {
                    @Override
                    public void onCancel(ProgressDialog dialog) {
                        extractor.cancel();
                        dialog.dismiss();
                    }
                };
                String dialogTitle = decryptString(0, 7, -8565);
                final ProgressDialog progressDialog = ProgressDialog.newInstance(dialogTitle, cancelListener);
                String dialogTag = decryptString(7, 21, -13572);
                progressDialog.show(getActivity().getSupportFragmentManager(), dialogTag);

                GifExtractor.OnProgressListener listener = new GifExtractor.OnProgressListener() {
                    // The listener's own 18-element table supplies only the error message used in
                    // onError.
                    private static short[] encodedShorts = {-23338, -23351, -23356, -23355, -23345, -23424, -23340, -23345, -23424, -23353, -23351, -23354, -23424, -23355, -23342, -23342, -23345, -23342};

                    @Override
                    public void onProgress(int progress) {
                        progressDialog.setProgress(progress);
                    }

                    @Override
                    public void onError() {
                        // On failure the dialog is closed, and an IllegalStateException is sent
                        // downstream, where the observer's onError logs it and shows a toast.
                        progressDialog.dismiss();
						String errorMessage = decryptString(0, 18, -23392);
						Throwable error = new IllegalStateException(errorMessage);
						emitter.onError(error);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onEnd() {
                        progressDialog.dismiss();
                        // Once encoding ends, the new file is passed to AVFileUtil.indexFile and
                        // the extractor's video resources are released before success is
                        // signalled.
                        AVFileUtil.INSTANCE.indexFile(getActivity(), tempFileName);
                        extractor.videoRelease();
                        // Only onNext is emitted, never onComplete, so the observer's onComplete
                        // is not reached through this source.
                        emitter.onNext(Unit.INSTANCE);
                    }

					private static String decryptString(int start, int end, int key) {
						char[] chars = new char[end - start];
						for (int i = 0; i < end - start; i++) {
							chars[i] = (char) (encodedShorts[start + i] ^ key);
						}
						return new String(chars);
					}
                };
                // The extractor reads the item's file and writes to tempFileName, and reports back
                // only through the listener above. The duration comes from the VideoInfoVO.
                extractor.encoderVideo(BaseApp.Companion.getContext(), data.getPath(), tempFileName, 0L, data.getDuration(), 10, 10, 600, 600, listener);
            }

			private static String decryptString(int start, int end, int key) {
				char[] chars = new char[end - start];
				for (int i = 0; i < end - start; i++) {
					chars[i] = (char) (encodedShorts[start + i] ^ key);
				}
				return new String(chars);
			}
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Unit>() {
            // The observer's table holds the failure log tag, the log message and toast (ranges 0
            // to 31), and the success log prefix, tag and toast prefix (ranges 31 to 61).
            private static short[] encodedShorts = {-17704, -17689, -17686, -17685, -17695, -17726, -17689, -17667, -17670, -17720, -17668, -17681, -17687, -21839, -21840, -21861, -21844, -21844, -21839, -21844, -21788, -21762, 3986, 7877, 2360, -31181, -31171, -31182, -8347, 2929, -31115, 6771, 6770, 6738, 6777, 6756, 6760, 6694, 6716, 3098, 3109, 3112, 3113, 3107, 3072, 3109, 3135, 3128, 3082, 3134, 3117, 3115, -27148, -31581, -27810, 7253, 7259, 7252, 32290, 20141, 7187};

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Unit aBoolean) {
				String prefix = decryptString(31, 39, 6684);
				// The success log and toast both append the full output path to a decoded prefix,
				// so the user sees where the GIF was saved.
				String path = prefix + tempFileName;
				String tag = decryptString(39, 52, 3148);
				Log.d(tag, path);
				String toastPrefix = decryptString(52, 61, 7218);
				String str = toastPrefix + tempFileName;
				ToastUtils.showLong(str);
            }

            @Override
            public void onError(Throwable e) {
				String tag = decryptString(0, 13, -17778);
				String message = decryptString(13, 22, -21794);
				Log.d(tag, message);
				String toast = decryptString(22, 31, -31148);
				ToastUtils.showLong(toast);
            }

            @Override
            public void onComplete() {
            }

			private static String decryptString(int start, int end, int key) {
				char[] chars = new char[end - start];
				for (int i = 0; i < end - start; i++) {
					chars[i] = (char) (encodedShorts[start + i] ^ key);
				}
				return new String(chars);
			}
        });
    }

	private void navToVideoPlay(String path) {
		VideoPlayAct.actionStart(getActivity(), path);
	}

	public void getVideoList() {
        // Any threading for this call comes from model.getVideoList(), since no scheduler is set
        // here.
        model.getVideoList().subscribe(new Observer<List<VideoInfoVO>>() {
            private static short[] encodedShorts = {-17869, -17870, -17895, -17874, -17874, -17869, -17874, -17818, -17796, -20592, -20561, -20574, -20573, -20567, -20598, -20561, -20555, -20558, -20608, -20556, -20569, -20575, 3587, 3586, 3618, 3593, 3604, 3608, 3670, 3660, 613, 602, 599, 598, 604, 639, 602, 576, 583, 629, 577, 594, 596};

            @Override
            public void onSubscribe(Disposable d) {
                // Adding the subscription to mDisposable lets onDestroyView cancel a load that is
                // still in flight.
                mDisposable.add(d);
            }

            @Override
            public void onNext(List<VideoInfoVO> value) {
                String prefix = decryptString(22, 30, 3692);
                String str = prefix + value.toString();
                String tag = decryptString(30, 43, 563);
                Log.d(tag, str);
                // Both branches replace the adapter's data with the new list. An empty list
                // additionally installs the empty-state layout.
                if (value.size() > 0) {
                    mAdapter.setNewInstance(value);
                } else {
                    mAdapter.setNewInstance(value);
                    mAdapter.setEmptyView(R.layout.empty_view_video_list);
                }
                // The spinner is stopped in both onNext and onError, so a refresh never stays
                // spinning after a result or a failure.
                setRefresh(false);
            }

            @Override
            public void onError(Throwable e) {
				String prefix = decryptString(0, 9, -17828);
				// On failure only the localized message is logged and the old list stays on
				// screen.
				String message = e.getLocalizedMessage();
				String str = prefix + message;
				String tag = decryptString(9, 22, -20538);
				Log.d(tag, str);
				setRefresh(false);
            }

            @Override
            public void onComplete() {
            }

			private static String decryptString(int start, int end, int key) {
				char[] chars = new char[end - start];
				for (int i = 0; i < end - start; i++) {
					chars[i] = (char) (encodedShorts[start + i] ^ key);
				}
				return new String(chars);
			}
        });

    }

    private void setRefresh(boolean enable) {
        // ObjectUtils.isNotEmpty returns false for null, so the call is skipped when the refresh
        // view has not been looked up.
        if (ObjectUtils.isNotEmpty(mSrl)) {
            mSrl.setRefreshing(enable);
        }
    }

    private static final int REQUEST_COMPRESS_VIDEO = 0x777;

    private void navToVideoPick() {
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			String action = decryptString(0, 26, 32672);
			intent.setAction(action);
		} else {
			String openAction = decryptString(26, 59, 28544);
			String category = decryptString(59, 91, 22978);
			intent.setAction(openAction).addCategory(category);
		}
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String type = decryptString(91, 98, 28264);
		intent.setDataAndType(uri, type);
		String chooserTitle = decryptString(98, 102, 32737);
		Intent chooser = Intent.createChooser(intent, chooserTitle);
		startActivityForResult(chooser, REQUEST_COMPRESS_VIDEO);

	}


    /**
     * Being a static nested class, the adapter holds no reference to the fragment and only binds
     * VideoInfoVO rows into item_list.
     */
    private static class RvAdapter extends BaseQuickAdapter<VideoInfoVO, BaseViewHolder> {
		/**
		 * Elements 0 to 3 form the duration label prefix and elements 4 to 11 form the fixed
		 * location text, which is the same for every row.
		 */
		private static short[] encodedShorts = {32326, -28977, 7050, 7056, 23416, 27483, 5135, 5141, 26830, 27370, 25293, 17849};

        public RvAdapter() {
            this(R.layout.item_list);
        }

        public RvAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder holder, VideoInfoVO item) {
            TextView tv_title = holder.getView(R.id.tv_il_title);
            TextView tv_dur = holder.getView(R.id.tv_il_duration);
            TextView tv_location = holder.getView(R.id.tv_il_location);
            ImageView iv_play = holder.getView(R.id.iv_il_play);
            RoundCornerImageView iv_cover = holder.getView(R.id.iv_il_cover);
            ImageView iv_gif = holder.getView(R.id.iv_il_gif);
            ImageView iv_compress = holder.getView(R.id.iv_il_compress);
            ImageView iv_cut = holder.getView(R.id.iv_il_cut);

            tv_title.setText(item.getName());
			String durationPrefix = decryptString(0, 4, 7088);
			// TimeUtil turns the item's duration into display text, and the decoded prefix is put
			// in front of it.
			String conver = TimeUtil.INSTANCE.getStringForTime(item.getDuration());
			String s = durationPrefix + conver;
            tv_dur.setText(s);
			String location = decryptString(4, 12, 5173);
            tv_location.setText(location);

            // The cover is a frame taken from the video file by GlideHelper, passing 1L as the
            // time argument.
            GlideHelper.loadVideoThumb(iv_cover, item.getPath(), 1L);
        }

		private static String decryptString(int start, int end, int key) {
			char[] chars = new char[end - start];
			for (int i = 0; i < end - start; i++) {
				chars[i] = (char) (encodedShorts[start + i] ^ key);
			}
			return new String(chars);
		}
    }

	/**
	 * Works like the nested copies, but reads the fragment's own table: TAG, the dialog strings,
	 * the GIF file-name pattern, suffix and log strings all come from ranges of it.
	 */
	private static String decryptString(int start, int end, int key) {
		char[] chars = new char[end - start];
		for (int i = 0; i < end - start; i++) {
			chars[i] = (char) (encodedShorts[start + i] ^ key);
		}
		return new String(chars);
	}
}
