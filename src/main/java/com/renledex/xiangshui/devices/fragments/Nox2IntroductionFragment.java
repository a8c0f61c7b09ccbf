/*
 * Shows one page of a device tutorial: an image, a tip text and, for some device types, a title.
 * newInstance packs the page index and device type code into the arguments. onCreate reads them
 * and picks the image, tip and title arrays for that type. initView then shows the entries at that
 * index. For type codes 23 and 24, a frame animation is built through DialogUtil on page 0 and
 * again whenever the host calls setStart, and setReset passes the last one to its setSopt method.
 */
package com.renledex.xiangshui.devices.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.MyAnimation;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;
import java.util.List;

public class Nox2IntroductionFragment extends BaseFragment {
	/**
	 * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
	 */
	public final static String ARGUMENT = "argument";
	public final static String DEVICETYPE = "deviceType";
	
	private ImageView mIv;
	private TextView mTv, mTvTitile;
	/**
	 * Stays 0 when the fragment has no arguments, because onCreate only assigns it inside the null
	 * check.
	 */
	private short deviceType;
	/**
	 * index is the single position used for every per-page array: image, tip, title and animation
	 * frame list.
	 */
	private int index, mImageIds[], mTvTitleIds[];
	private String[] mTvTipsIds;

	private ImageView ivReplay;
	private RelativeLayout rlContainer;

	/**
	 * Frame sequences for animated pages, one int array per page; only built in onCreate for type
	 * codes 23 and 24.
	 */
	private List<int[]> sawPics;
	private List<int[]> sabPics;
	/**
	 * Frame drawables fed to DialogUtil.functionShowAnimation, grouped per page by the lists
	 * below.
	 */
	int[] saControl = { R.drawable.aroma_sa1001_guide_pat_pic1, R.drawable.aroma_sa1001_guide_pat_pic2,
			R.drawable.aroma_sa1001_guide_pat_pic3, R.drawable.aroma_sa1001_guide_pat_pic4,
			R.drawable.aroma_sa1001_guide_pat_pic5, R.drawable.aroma_sa1001_guide_pat_pic6,
			R.drawable.aroma_sa1001_guide_pat_pic7, R.drawable.aroma_sa1001_guide_pat_pic8};
	int[] saMain = { R.drawable.aroma_sa1001_guide_sleep_pic1, R.drawable.aroma_sa1001_guide_sleep_pic2,
			R.drawable.aroma_sa1001_guide_sleep_pic3, R.drawable.aroma_sa1001_guide_sleep_pic4,
			R.drawable.aroma_sa1001_guide_sleep_pic5, R.drawable.aroma_sa1001_guide_sleep_pic6,
			R.drawable.aroma_sa1001_guide_sleep_pic7, R.drawable.aroma_sa1001_guide_sleep_pic8};
	int[] saSleepMain = { R.drawable.aroma_sa1001_guide_voice_pic1, R.drawable.aroma_sa1001_guide_voice_pic2,
			R.drawable.aroma_sa1001_guide_voice_pic3, R.drawable.aroma_sa1001_guide_voice_pic4,
			R.drawable.aroma_sa1001_guide_voice_pic5, R.drawable.aroma_sa1001_guide_voice_pic6,
			R.drawable.aroma_sa1001_guide_voice_pic7, R.drawable.aroma_sa1001_guide_voice_pic8};
	int[] saAlarmDetail = { R.drawable.aroma_sa1001_guide_alarm_pic1, R.drawable.aroma_sa1001_guide_alarm_pic2,
			R.drawable.aroma_sa1001_guide_alarm_pic3, R.drawable.aroma_sa1001_guide_alarm_pic4,
			R.drawable.aroma_sa1001_guide_alarm_pic5, R.drawable.aroma_sa1001_guide_alarm_pic6,
			R.drawable.aroma_sa1001_guide_alarm_pic7, R.drawable.aroma_sa1001_guide_alarm_pic8,
			R.drawable.aroma_sa1001_guide_alarm_pic9, R.drawable.aroma_sa1001_guide_alarm_pic10,
			R.drawable.aroma_sa1001_guide_alarm_pic11};
	int[] sabMain = {R.drawable.aroma_sa1001_2_sleep1, R.drawable.aroma_sa1001_2_sleep2,
			R.drawable.aroma_sa1001_2_sleep3, R.drawable.aroma_sa1001_2_sleep4,R.drawable.aroma_sa1001_2_sleep5,
			R.drawable.aroma_sa1001_2_sleep6, R.drawable.aroma_sa1001_2_sleep7, R.drawable.aroma_sa1001_2_sleep8};
	int[] sabControl = {R.drawable.aroma_sa1001_2_pat1, R.drawable.aroma_sa1001_2_pat2,
			R.drawable.aroma_sa1001_2_pat3, R.drawable.aroma_sa1001_2_pat4,R.drawable.aroma_sa1001_2_pat5,
			R.drawable.aroma_sa1001_2_pat6, R.drawable.aroma_sa1001_2_pat7, R.drawable.aroma_sa1001_2_pat8};
	int[] sabAlarmDetail = {R.drawable.aroma_sa1001_2_alarm1,R.drawable.aroma_sa1001_2_alarm2,
			R.drawable.aroma_sa1001_2_alarm3,R.drawable.aroma_sa1001_2_alarm4,R.drawable.aroma_sa1001_2_alarm5,
			R.drawable.aroma_sa1001_2_alarm6,R.drawable.aroma_sa1001_2_alarm7,R.drawable.aroma_sa1001_2_alarm8,
			R.drawable.aroma_sa1001_2_alarm9};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are restored by the framework when the fragment is recreated, so the index and
		// type survive a rotation.
		Bundle arg = getArguments();
		if (arg != null) {
			index = arg.getInt(ARGUMENT);
			deviceType = arg.getShort(DEVICETYPE);
		}
		// Each branch sets arrays whose positions are page indexes, so mImageIds and mTvTipsIds
		// are read with the same index in initView.
		if(deviceType == 11){
			mImageIds = new int[]{
					R.drawable.device_pic_nox2_usetutorial_page1,
					R.drawable.device_pic_nox2_usetutorial_page2,
					R.drawable.device_pic_nox2_usetutorial_page3,
					R.drawable.device_pic_nox2_usetutorial_page4,
					R.drawable.device_pic_nox2_usetutorial_page5
			};
			mTvTipsIds = new String[]{
					getString(R.string.nox2_intr_01),
					getString(R.string.nox2_intr_02),
					getString(R.string.nox2_intr_03),
					getString(R.string.nox2_intr_04),
					getString(R.string.nox2_intr_05)
			};
		}else if(deviceType == 2){
			mImageIds = new int[]{
					R.drawable.device_pic_nox_usetutorial_page1,
					R.drawable.device_pic_nox_usetutorial_page2,
					R.drawable.device_pic_nox_usetutorial_page3
			};
			mTvTipsIds = new String[]{
					getString(R.string.nox_guide1),
					getString(R.string.nox_guide2),
					getString(R.string.nox_guide3)
			};
		}else if(deviceType == 12){
			// Reuses the same five images as type 11; the tip list differs only at position 3.
			mImageIds = new int[]{
					R.drawable.device_pic_nox2_usetutorial_page1,
					R.drawable.device_pic_nox2_usetutorial_page2,
					R.drawable.device_pic_nox2_usetutorial_page3,
					R.drawable.device_pic_nox2_usetutorial_page4,
					R.drawable.device_pic_nox2_usetutorial_page5
			};
			mTvTipsIds = new String[]{
					getString(R.string.nox2_intr_01),
					getString(R.string.nox2_intr_02),
					getString(R.string.nox2_intr_03),
					getString(R.string.nox2w_intr_01),
					getString(R.string.nox2_intr_05)
			};
		}else if(deviceType == 3){
			mImageIds = new int[]{
					R.drawable.device_pic_install_xiangshuipillow
			};
			mTvTipsIds = new String[]{
					getString(R.string.pillow_install_detail)
			};
		}else if(deviceType == 18){
			// Holds string resource ids rather than strings; initView resolves the one at index
			// with getString.
			mTvTitleIds = new int[]{
					R.string.hp_title_sleepaid,
					R.string.sleep_monitor,
					R.string.hp_title_report
			};
			mImageIds = new int[]{
					R.drawable.device_pic_yanzhao_music,
					R.drawable.device_pic_yanzhao_monitor,
					R.drawable.device_pic_yanzhao_report
			};
			mTvTipsIds = new String[]{
					getString(R.string.hp_intr1),
					getString(R.string.hp_intr2),
					getString(R.string.phone_control_3)
			};
		}
		else if(deviceType == 23){
			// The image list is the pat sequence, but page 0's animation plays saMain, because
			// sawPics below starts with saMain.
			mImageIds = new int[] {
					R.drawable.aroma_sa1001_guide_pat_pic1,
					R.drawable.aroma_sa1001_guide_pat_pic2,
					R.drawable.aroma_sa1001_guide_pat_pic3,
					R.drawable.aroma_sa1001_guide_pat_pic4,
					R.drawable.aroma_sa1001_guide_pat_pic5,
					R.drawable.aroma_sa1001_guide_pat_pic6,
					R.drawable.aroma_sa1001_guide_pat_pic7,
					R.drawable.aroma_sa1001_guide_pat_pic8
			};
			mTvTipsIds = new String[] {getString(R.string.sa_guide_detaila1),
					getString(R.string.sa_guide_detaila2),
					getString(R.string.sa_guide_detaila3),
					getString(R.string.sa_guide_detaila4)
			};
		}

		else if (deviceType == 24) {
			mImageIds = new int[] {
					R.drawable.aroma_sa1001_2_pat1,
					R.drawable.aroma_sa1001_2_pat2,
					R.drawable.aroma_sa1001_2_pat3,
					R.drawable.aroma_sa1001_2_pat4,
					R.drawable.aroma_sa1001_2_pat5,
					R.drawable.aroma_sa1001_2_pat6,
					R.drawable.aroma_sa1001_2_pat7,
					R.drawable.aroma_sa1001_2_pat8
			};
			mTvTipsIds = new String[]{getString(R.string.sa_guide_detailb1),
					getString(R.string.sa_guide_detaila3),
					getString(R.string.sa_guide_detaila4)

			};
		}
		else if (deviceType == 30){
			// The template's format placeholder is filled with the music name, so the text is
			// built before the array literal that holds it.
			String temp = getResources().getString(R.string.ble_connect_music);
			String tempTips = String.format(temp, getString(R.string.ble_music_name_ew201w));
			mImageIds = new int[] {
					R.drawable.ew201w_pic_course_kaiguandeng,
					R.drawable.ew201w_pic_course_color,
					R.drawable.ew201w_pic_course_alarm,
					R.drawable.ew201w_pic_course_time,
					R.drawable.ew201w_pic_course_bluetooth_cn,
					R.drawable.ew201b_pic_course_bluetooth_cn
			};
			mTvTitleIds = new int[] {
					R.string.sa_guide_title1,
					R.string.change_light_color,
					R.string.wakeup_use_guide_3,
					R.string.wakeup_use_guide_4,
					R.string.sa_center_set_option1,
					R.string.restore_factory_set
			};
			mTvTipsIds = new String[] {
					getString(R.string.sa_guide_detaila3),
					getString(R.string.wakeup_use_guide_2_detail),
					getString(R.string.wakeup_use_guide_3_detail),
					getString(R.string.wakeup_use_guide_4_detail),
					tempTips,
					getString(R.string.ew201w_factory_set)

			};
		}
		// List order maps to page index: for type 23, page 0 plays saMain, page 1 saSleepMain,
		// page 2 saControl and page 3 saAlarmDetail; type 24 has three entries in the same way.
		if (deviceType == 23) {
			sawPics = new ArrayList<int[]>();
			sawPics.add(saMain);
			sawPics.add(saSleepMain);
			sawPics.add(saControl);
			sawPics.add(saAlarmDetail);
		}else if(deviceType == 24){
			sabPics = new ArrayList<int[]>();
			sabPics.add(sabMain);
			sabPics.add(sabControl);
			sabPics.add(sabAlarmDetail);
		}

	}
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the view is not attached here; the fragment framework
		// adds the returned view to the container.
		View view = inflater.inflate(R.layout.view_nox2_introduction, null);
		initView(view);
		return view;
	}
	private void initView(View view){
		// These views are cached in fields because setStart reuses them later to rebuild the
		// animation.
		mIv = (ImageView) view.findViewById(R.id.iv_pic);
		mTv = (TextView) view.findViewById(R.id.tv_tips);
		mTvTitile = (TextView)view.findViewById(R.id.tv_title);
		ivReplay = (ImageView) view.findViewById(R.id.iv_replay);
		rlContainer = (RelativeLayout) view.findViewById(R.id.rl_black_container);

		// Called before the page image is set, with a fixed drawable rather than the page's own
		// image.
		SleepUtil.MeasureIv(mActivity, mIv, R.drawable.device_pic_nox_quicksetting);
		mIv.setImageResource(mImageIds[index]);
		mTv.setText(mTvTipsIds[index]);

		// Only the first page starts its animation when its view is built; other pages wait for
		// the host to call setStart.
		if(index == 0) {
			if (deviceType == 23) {
				// The returned animation is kept in the field so setReset can reach it later.
				animation = DialogUtil.functionShowAnimation(deviceType, getActivity(), mIv, rlContainer, ivReplay, sawPics.get(index), handler, true);
			} else if (deviceType == 24) {
				animation = DialogUtil.functionShowAnimation(deviceType, getActivity(), mIv, rlContainer, ivReplay, sabPics.get(index), handler, true);
			}
		}

		// only these device types have tutorial titles
		if(deviceType == 18 || deviceType == 30){
			mTvTitile.setVisibility(View.VISIBLE);
			mTvTitile.setText(getString(mTvTitleIds[index]));
		}else{
			mTvTitile.setVisibility(View.GONE);
		}
	}
	/**
	 * Use this instead of the constructor so that index and deviceType travel in the arguments
	 * Bundle, which onCreate depends on.
	 */
	public static Nox2IntroductionFragment newInstance(int index, short deviceType) {
		Bundle args = new Bundle();
		args.putInt(ARGUMENT, index);
		args.putShort(DEVICETYPE, deviceType);

		Nox2IntroductionFragment contentFragment = new Nox2IntroductionFragment();
		contentFragment.setArguments(args);
		return contentFragment;
	}

	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that constructs the fragment. It is passed to every animation this fragment starts.
	 */
	private Handler handler = new Handler();
	MyAnimation animation;

	/**
	 * Does nothing when no animation has been created, for example on non-animated device types or
	 * before page 0 has built one.
	 */
	public void setReset() {
		if (animation != null) {
			animation.setSopt();
		}
	}
	/**
	 * Must run after onCreateView, since it passes the views found in initView and the frame lists
	 * from onCreate. Each call replaces the stored animation with a new one for the current index.
	 */
	public void setStart(){
		if (deviceType == 23) {
			animation = DialogUtil.functionShowAnimation(deviceType, getActivity(), mIv, rlContainer, ivReplay, sawPics.get(index), handler, true);
		}else if(deviceType == 24){
			animation = DialogUtil.functionShowAnimation(deviceType, getActivity(), mIv, rlContainer, ivReplay, sabPics.get(index), handler, true);
		}
	}
}
