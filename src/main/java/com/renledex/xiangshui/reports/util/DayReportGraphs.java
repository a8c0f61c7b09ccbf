/*
 * Builds the day report's per-metric line charts. getGraphBean reads one metric from a DataBean's
 * summary, detail and analysis data. It produces a GraphItemBean holding one point per record,
 * min/max points, range text and an invalid-value marker. setDataAndNotify stores a list of such
 * beans, along with the device source, and rebuilds the chart container. initChildChart inflates
 * one row per bean, and createOtherGraphView picks each graph's Y axis, reference band and labels
 * from the bean's id and that stored source.
 */
package com.renledex.xiangshui.reports.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.reports.view.graphview.GraphView;
import com.renledex.xiangshui.reports.view.graphview.GraphView.GraphViewData;
import com.renledex.xiangshui.reports.view.graphview.GraphView.OnGraphViewScrollListener;
import com.renledex.xiangshui.reports.view.graphview.GraphViewSeries;
import com.renledex.xiangshui.reports.view.graphview.GraphViewSeries.GraphViewSeriesStyle;
import com.renledex.xiangshui.reports.view.graphview.GraphViewStyle;
import com.renledex.xiangshui.reports.view.graphview.LineGraphView;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Only the source field and the bean list carry state between calls. getGraphBean uses its own
 * local source and writes no fields, so beans can be built before setDataAndNotify is called.
 */
public class DayReportGraphs {
	protected final String TAG = DayReportGraphs.class.getSimpleName();
	private byte graphIndex = -1;

	/**
	 * Holds one chart row: icon, title and unit resource ids, range text, a number that controls
	 * what the range view shows, min/max points, the plotted points and the value the graph treats
	 * as invalid. The fields are package-private, so getGraphBean fills them directly after
	 * construction.
	 */
	public static class GraphItemBean{
		byte beanId;
		/**
		 * Prints graphDatas as 0 and its length as -1 when the array is null, so a null array can
		 * be told apart from an empty one in logs.
		 */
		public String toString() {
			return "GraphItemBean [beanId=" + beanId + ",--- rangeValue=" + rangeValue + ", involid=" + involid + ", needVerticalNum=" + needVerticalNum + ", iconRes=" + iconRes + ", nameRes=" + nameRes
					+ ", unitRes=" + unitRes + ", avgName=" + avgName + ", avgValue=" + avgValue + ", maxValue=" + maxValue 
					+ ", minValue=" + minValue + ", graphDatas=" + ((graphDatas==null)?0:Arrays.toString(graphDatas)) 
					+ ", graphDatas.length=" + (graphDatas==null?-1:graphDatas.length) + "]";
		}

		/**
		 * The argument order puts minValue before maxValue, which is the reverse of the field
		 * order below. graphDatas is not a parameter and is assigned by the caller after
		 * construction.
		 */
		GraphItemBean(byte id, int iconRes, int nameRes, int unitRes, String rang, int avgName, int avgValue, GraphViewData minValue, GraphViewData maxValue){
			this.beanId = id;
			this.iconRes = iconRes;
			this.nameRes = nameRes;
			this.unitRes = unitRes;
			this.rangeValue = rang;
			this.avgName = avgName;
			this.avgValue = avgValue;
			this.maxValue = maxValue;
			this.minValue = minValue;
		}
		int iconRes;
		int nameRes;
		int unitRes;
		String rangeValue;
		/**
		 * Stays -100 for heart, breath and turnover beans, which never overwrite it. The
		 * temperature, humidity, noise and light cases set their own markers.
		 */
		public double involid = -100;
		/**
		 * When false, createOtherGraphView paints the vertical labels transparent and skips
		 * setBorderData.
		 */
		public boolean needVerticalNum = true;
		int avgName;
		/**
		 * initChildChart reads this as a mode. 0 clears the range view, and -1 shows rangeValue.
		 * Any other value is shown as a number: a heart bean with avgHeartRate 62 shows "62",
		 * while an environment bean passes -1 and shows its range, such as "18~24".
		 */
		int avgValue;
		GraphViewData maxValue;
		GraphViewData minValue;
		GraphViewData[] graphDatas;
	}
	
	/**
	 * These ids serve both as the graphIndex argument of getGraphBean and as beanId, which
	 * createOtherGraphView switches on to choose axis settings.
	 */
	public final static byte Graph_HeartRate = 1;
	public final static byte Graph_BreathRate = 2;
	public final static byte Graph_TurnOver = 3;
	public final static byte Graph_RomTemp = 4;
	public final static byte Graph_RomWet = 5;
	public final static byte Graph_Noise = 6;
	public final static byte Graph_bright = 7;
	
	private List<GraphItemBean> graphListData;
	private LineGraphView mainGraph;
	private Context context;
	private LinearLayout layoutChart;
	/**
	 * Set by setDataAndNotify. It is read only in the turnover case of createOtherGraphView, where
	 * -1 or a sleep-dot source fixes the Y axis at 0..255.
	 */
	private int source;
	public DayReportGraphs(Context context, LinearLayout layoutChart) {
		this.context = context;
		this.layoutChart = layoutChart;
	}
	public void setMainGraph(LineGraphView mainGraph) {
		this.mainGraph = mainGraph;
	}
	
	public void setGraphIndex(byte graphIndex){
		this.graphIndex = graphIndex;
	}
	
	/**
	 * Replaces the whole list, resets graphIndex and synchronously rebuilds every row. Because it
	 * edits views, it must run on the Android UI thread. The context and layoutChart passed to the
	 * constructor must be non-null.
	 */
	public void setDataAndNotify(List<GraphItemBean> graphListData, int source){
		this.graphListData = graphListData;
		this.graphIndex = -1;
		this.source = source;
		initChildChart();
	}
	
	private OnGraphViewScrollListener onScroll = new OnGraphViewScrollListener(){
		@Override
		public void onTouchEvent(MotionEvent mEvent, GraphView v) {
			if(mainGraph != v &&  mainGraph != null)
				mainGraph.onMyTouchEvent(mEvent);
		}
	};
	
	/**
	 * Works out the band edges (commYvalue1..2), the Y maximum and the number of vertical labels
	 * from the bean id, then builds a scrollable, scalable white line graph over
	 * itemBean.graphDatas. An id outside 1..7 leaves the Y maximum and both band edges at 0.
	 */
	private LineGraphView createOtherGraphView(GraphItemBean itemBean){
		int commYvalue1=0;
		int commYvalue2=0;
        int maxYValue=0;
        // Default label count, used when no case below matches.
        byte numVertaicallLabels=4;
        byte index = itemBean.beanId;
		LineGraphView graph = new LineGraphView(context, "");
		switch(index){
        // Heart rate uses a fixed 0..150 axis with a reference band from 50 to 100, which is
        // passed to setRect below.
        case Graph_HeartRate:
            commYvalue1=50;
            commYvalue2=100;
            maxYValue = 150;
            numVertaicallLabels = 4;
        	break;
        // Breath rate uses a fixed 0..40 axis with a band from 12 to 20 and five labels.
        case Graph_BreathRate:
            commYvalue1=12;
            commYvalue2=20;
            maxYValue = 40;
            numVertaicallLabels = 5;
        	break;
        case Graph_TurnOver:// turnover
        	numVertaicallLabels = 4;
        	// sleepdot data: fixed Y axis maximum of 255
        	if(source == -1 || DeviceType.isSleepDot(source)){
        		maxYValue = 255;
            	graph.setDrawYMax(false);
        	}else{
        		if (itemBean.maxValue != null) {
                    maxYValue = SleepUtil.getGraphMaxValueCanMax((int) itemBean.maxValue.valueY,3);
                } else {
                    maxYValue = -1;
                }
        	}
        	// The metrics from here on pass -1 for both band edges instead of a real range.
        	commYvalue1 = -1;
            commYvalue2 = -1;
        	break;
        case Graph_RomTemp:// room temperature
        	numVertaicallLabels = 5;
        	// Dereferences maxValue without a check. getGraphBean gives every temperature, noise
        	// and light bean it builds a non-null maxValue, falling back to a 0 point.
        	maxYValue = SleepUtil.getGraphMaxValue(0, (int) itemBean.maxValue.valueY,4);
        	commYvalue1 = -1;
            commYvalue2 = -1;
        	break;
        case Graph_RomWet:// room humidity
        	numVertaicallLabels = 5;
        	maxYValue = 100;
        	commYvalue1 = -1;
            commYvalue2 = -1;
        	break;
        case Graph_Noise:// noise
        	numVertaicallLabels = 5;
        	maxYValue = SleepUtil.getGraphMaxValue(0, (int) itemBean.maxValue.valueY,4);
        	commYvalue1 = -1;
            commYvalue2 = -1;
    		break;
        case Graph_bright:// brightness
        	numVertaicallLabels = 5;
        	maxYValue = SleepUtil.getGraphMaxValue(0, (int) itemBean.maxValue.valueY,4);
        	commYvalue1 = -1;
            commYvalue2 = -1;
        	break;
    	}
        
        // Temperature and humidity beans carry a null array when their detail data is empty. An
        // empty array is substituted so the series always gets an array.
        if(itemBean.graphDatas == null)
        	itemBean.graphDatas = new GraphViewData[0];
        
        GraphViewSeries series = new GraphViewSeries("", new GraphViewSeriesStyle(Color.WHITE,2), itemBean.graphDatas);
        graph.addSeries(series);
        graph.setMinMaxY(0, maxYValue);
        // The viewport starts at the first point's X and spans as many units as there are points:
        // 480 points from x=0 give start 0 and width 480. With no points it shows 0..10.
        if(itemBean.graphDatas != null && itemBean.graphDatas.length > 0)
        	graph.setViewPort(itemBean.graphDatas[0].getX(), itemBean.graphDatas.length);
        else
        	graph.setViewPort(0, 10);
        graph.setScalable(true);
        
        graph.testVLabel="wake";
        graph.isLearnMore = true;
        graph.setRect(commYvalue1, commYvalue2, context.getResources().getColor(R.color.white_15));
        
        GraphViewStyle heart_gvs=graph.getGraphViewStyle();
        heart_gvs.setLegendBorder(DensityUtil.dip2px(context, 12));
        heart_gvs.setNumVerticalLabels(numVertaicallLabels);
        heart_gvs.setLegendWidth(DensityUtil.dip2px(context, 30));
        heart_gvs.setNumHorizontalLabels(7); 
        heart_gvs.setTextSize(DensityUtil.sp2px(context, 12));
        // Hidden labels are made transparent rather than removed, so the 40dp label column set
        // below still takes up its width.
        if(!itemBean.needVerticalNum)
        	heart_gvs.setVerticalLabelsColor(context.getResources().getColor(R.color.transparent));
        else
        	heart_gvs.setVerticalLabelsColor(context.getResources().getColor(R.color.white_50));
        heart_gvs.setVerticalLabelsAlign(Paint.Align.CENTER);
        heart_gvs.setVerticalLabelsWidth(DensityUtil.dip2px(context, 40));
        // Label_TurnOver is the title getGraphBean gives only to sleep-dot or source -1 turnover
        // beans. Their numeric axis is replaced by four text labels, strong at the top and weak at
        // the bottom, matching the four vertical labels chosen above.
        if(itemBean.nameRes == R.string.Label_TurnOver){
        	graph.setVerticalLabels(new String[]{context.getString(R.string.strong), "", "", context.getString(R.string.weak)													});
        }
        
        graph.setScrollable(true);
        graph.setShowLegend(false);
        graph.setDataPointsRadius(DensityUtil.dip2px(context, 2));
        // Border points are drawn only when a max exists and the labels are visible. Turnover
        // beans pass a null minValue here.
        if (itemBean.maxValue != null && itemBean.needVerticalNum){
        	graph.setBorderData(itemBean.minValue, itemBean.maxValue);
        }
        // Passes the bean's invalid marker, such as 255 for humidity or noise and 65535 for light,
        // to the graph.
        graph.setInvaid(itemBean.involid);
		return graph;
	}

	/**
	 * Returns null when the detail data is missing and for unknown ids. It also returns null for
	 * heart or breath from sleep-dot or source -1 data, or when their first sample is -1, and for
	 * noise or light whose arrays are empty. Every point's X is its record index.
	 */
	public GraphItemBean getGraphBean(DataBean bean, byte graphIndex){
		GraphItemBean itemBean = null;
		if (bean.getDetail() == null) {
			return null;
		}
		GraphViewData minValue = null;
        GraphViewData maxValue = null;
        // The point count comes from the summary's record count, not from any detail array, so
        // getSumm() must be non-null.
        GraphViewData[] graphValue = new GraphViewData[bean.getSumm()
                .getRecordCount()];
        boolean hasInit = false;
        int sleepdot_timeoffset = 0;
        int source = bean.getSumm().getSource();
        // sleepdot data: offset in minutes between the start time and the origin start time
        if(DeviceType.isSleepDot(source)){
        	int server_startTime = bean.getSumm().getStartTime();
            int server_endTime = bean.getSumm().getOriginStartTime();
            sleepdot_timeoffset = (server_startTime - server_endTime) / 60;
        }
        
        int avgHeartRate=0, avgBreathRate = 0;
        if(bean.getAnaly()!=null)
        {
        	avgHeartRate = bean.getAnaly().getAvgHeartRate();
        	bean.getAnaly().getTurningOverCount();
        	avgBreathRate = bean.getAnaly().getAvgBreathRate();
        }
        switch (graphIndex) {
            case Graph_HeartRate:
            	if (source == -1 || DeviceType.isSleepDot(source)) {
            		return null;
            	}
            	
                // Records past the end of the heart-rate array are padded with 255, and that value
                // can then become the max. The min is seeded with a 200 point so that zero samples
                // never become the minimum. For samples [0,58,64], i=0 seeds min 200 and max 0,
                // i=1 moves both to 58, and i=2 moves the max to 64, giving "58~64".
                for (int i = 0; i < graphValue.length; i++) {
                	double y = 0;
                	if(i >= bean.getDetail().getHeartRate().length){
                		y = 255;
                	}else{
                		y = bean.getDetail().getHeartRate()[i];
                	}
                    graphValue[i] = new GraphViewData(i, y);
                    if(i == 0){
                    	// A first sample of -1 makes the whole metric unavailable.
                    	if(y == -1) return null;
                    	minValue = new GraphViewData(0, 200);
                    	maxValue = graphValue[i];
                    }
                    	if(minValue.valueY > graphValue[i].valueY && graphValue[i].valueY != 0)
    	                    minValue = graphValue[i];
                    if(maxValue.valueY < graphValue[i].valueY)
                        maxValue = graphValue[i];
                }
                // With no records the loop never runs and minValue stays null. A min still at its
                // 200 seed means no nonzero sample below 200 was found. Both cases clear min and
                // max, and the range text becomes "0~0".
                if(minValue == null || minValue.valueY == 200){
                	minValue = null;
                	maxValue = null;
                }
                // Passing avgHeartRate as avgValue makes the row show the average rather than the
                // range, unless the average is 0 or -1.
                itemBean =  new GraphItemBean(Graph_HeartRate, R.drawable.heart_w2x, R.string.label_heart_rate, R.string.unit_heart, 
                		new StringBuilder().append(minValue==null?0:(int)minValue.getY()).append("~").append(maxValue==null?0:(int)maxValue.getY()).toString(), 
                		R.string.avg_heart, avgHeartRate, minValue, maxValue);
                itemBean.graphDatas = graphValue;
                break;
            case Graph_BreathRate:
            	// breath rate
            	if (source == -1 || DeviceType.isSleepDot(source)) {
            		return null;
            	}
            	// Same scan as heart rate, with 255 padding and a min seed of 100; a min still at
            	// 100 afterwards clears both points.
            	for (int i = 0; i < graphValue.length; i++) {
                	double y = 0;
                	if(i >= bean.getDetail().getBreathRate().length){
                		y = 255;
                	}else{
                		y = bean.getDetail().getBreathRate()[i];
                	}
                    graphValue[i] = new GraphViewData(i, y);
                    if(i == 0){
                    	if(y == -1) return null;
                    	minValue = new GraphViewData(0, 100);
                    	maxValue = graphValue[i];
                    }
                    	if(minValue.valueY > graphValue[i].valueY && graphValue[i].valueY != 0)
    	                    minValue = graphValue[i];
                    if(maxValue.valueY < graphValue[i].valueY)
                        maxValue = graphValue[i];
                }
                if(minValue == null || minValue.valueY == 100){
                	minValue = null;
                	maxValue = null;
                }
                    
                itemBean = new GraphItemBean(Graph_BreathRate, R.drawable.huxi_whitebg, R.string.label_breath_rate, R.string.unit_breath,
                		new StringBuilder().append(minValue==null?0:(int)minValue.getY()).append("~").append(maxValue==null?0:(int)maxValue.getY()).toString(), 
                		R.string.avg_breath, avgBreathRate, minValue, maxValue);
                itemBean.graphDatas = graphValue;
                break;
            case Graph_TurnOver:// turnover
            	// Sleep-dot and source -1 data prefer the analysis motion-intensity array and fall
            	// back to the detail status values when it is missing or empty. Other sources
            	// always use the status values.
            	int[] array = null;
            	if (source == -1 || DeviceType.isSleepDot(source)) {
					array = (bean.getAnaly() == null) ? null : bean.getAnaly().getMotionIntensityArray();
					if(array == null || array.length == 0)
						array = bean.getDetail().getStatusValue();
				}else{
					array = bean.getDetail().getStatusValue();
				}
            	
                int[] statusArray = bean.getDetail().getStatus();
                
                int statusLen = (statusArray == null) ? 0 : statusArray.length;
                int arrayLen = (array == null) ? 0 : array.length;
                int graphLen = (graphValue == null) ? 0 : graphValue.length;
                LogUtil.log(TAG + " getGraphBean sleepdot statusLen:" + statusLen + ",statusValueLen:" + arrayLen 
                		+ ",dataLen:" + graphLen);
                // Every slot is first filled with a zero point, so the series has no null entries
                // even when the arrays below are too short to be used.
                for (int i = 0; i < graphLen; i++)
                	graphValue[i] = new GraphViewData(i, 0);
                
                // The status pass runs only when both the status and value arrays cover every
                // record. Otherwise min and max stay null and the graph stays flat at 0.
                if(statusLen >= graphLen && arrayLen >= graphLen && graphLen > 0){
                	for (int i = 0; i < graphLen; i++) {
                		 // Masks the detail status array in place, keeping its low three bits. The
                		 // change persists in the DataBean, and masking again leaves the values as
                		 // they are.
                		 statusArray[i] &= 0x07;//去掉高bit位
	                    // Only records whose masked status equals 6 keep their value; all others
	                    // plot as 0.
	                    if(i < statusLen && statusArray[i] == 6){
	                    	graphValue[i] = new GraphViewData(i, array[i]);
	                    }else{
	                    	graphValue[i] = new GraphViewData(i, 0);
	                    }
	                    if(i == 0){
	                    	// For sleep-dot data, the loop stops after the first record and sets
	                    	// max to a -1 point. This marks the full-array pass below.
	                    	if(source == -1 || DeviceType.isSleepDot(source)){
	                    		minValue = new GraphViewData(i, -1);
	                    		maxValue = minValue;
	                    		break;
	                    	}else{
	                    		minValue = graphValue[i];
		                    	maxValue = graphValue[i];
	                    	}
	                    }else{
	                    	 // For other sources, min and max are tracked over the status-filtered
	                    	 // points.
	                    	 if(minValue.valueY > graphValue[i].valueY)
	 	                        minValue = graphValue[i];
	                    }
	                    
	                    if(maxValue.valueY < graphValue[i].valueY)
	                        maxValue = graphValue[i];
	                }
                }
                
                int title = R.string.label_turnOver;
                int unit = R.string.times;
                boolean needVerticalNum = true;
                // Sleep-dot turnover is titled as a strength measure rather than a count, which
                // also selects the text axis labels in createOtherGraphView.
                if(source == -1 || DeviceType.isSleepDot(source)){
                	title = R.string.Label_TurnOver;
                	unit = R.string.strength;
                }
                
                // Plots the whole array regardless of status, padding with 0 past its end, and
                // recomputes min and max. Array [3,0,7] over 3 records gives points 3, 0, 7 with
                // min 0 and max 7.
                if(maxValue != null && maxValue.valueY == -1){
                	for (int i = 0; i < graphLen; i++) {
	                	if(i < arrayLen){
	                    	graphValue[i] = new GraphViewData(i, array[i]);
	                    }else{
	                    	graphValue[i] = new GraphViewData(i, 0);
	                    }
	                    if(i == 0){
	                    	minValue = graphValue[i];
	                    	maxValue = graphValue[i];
	                    }else{
	                    	 if(minValue.valueY > graphValue[i].valueY)
	 	                        minValue = graphValue[i];
	                    }
	                    
	                    if(maxValue.valueY < graphValue[i].valueY)
	                        maxValue = graphValue[i];
	                }
                }
                
                // Empty range text and avgValue 0 make initChildChart clear the range view. Min is
                // passed as null while max is kept.
                itemBean =  new GraphItemBean(Graph_TurnOver, R.drawable.icon_chart_turnover, title, unit, "", 
                		0, 0, null, maxValue);
                itemBean.needVerticalNum = needVerticalNum;
                itemBean.graphDatas = graphValue;
                break;
            case Graph_RomTemp:// room temperature
            	// The invalid threshold starts at 327 and is converted to Fahrenheit when the unit
            	// setting is 2, so comparisons happen in the displayed unit. Unit 1 keeps Celsius
            	// values as they are.
            	double rm_tempInvaid = 327;
            	int tempUnitRes =R.string.Temp_unit_c; 
                int tempUnit = SleepUtil.getTempUnit();
                if(tempUnit == 1){
                }else if(tempUnit == 2){
                    rm_tempInvaid = SleepUtil.eTempC2eTempF((int) rm_tempInvaid);
                    tempUnitRes = R.string.Temp_unit_f;
                }
                // An empty or missing temperature array sets graphValue to null and falls through
                // to the 0~0 defaults below.
                int temperatureLen = (bean.getDetail().geteTemp() == null) ? 0 : bean.getDetail().geteTemp().length;
                if(temperatureLen > 0){
	                for (int i = 0; i < graphValue.length; i++) {
	                	// The index is shifted by the sleep-dot offset and clamped to the last
	                	// sample, so records past the end repeat the final reading. With offset 10
	                	// and 100 samples, i=95 maps to 105 and is clamped to 99.
	                	int index = i + sleepdot_timeoffset;
	                	if(index >= temperatureLen) index = temperatureLen - 1;
	                	
	                	double y = 0;
	                	if(index >= temperatureLen){
	                		y = 32700;
	                	}else{
	                		y = bean.getDetail().geteTemp()[index];
	                	}
	                	
	                    if (tempUnit == 1) {
	                        graphValue[i] = new GraphViewData(i, y );
	                    }else if (tempUnit == 2) {
	                        graphValue[i] = new GraphViewData(i, SleepUtil.eTempC2eTempF((int) y));
	                    }
	                    
	                    // Samples at or above the threshold stay in the series but are left out of
	                    // min/max. hasInit makes the first valid sample seed both.
	                    if(graphValue[i].valueY >= rm_tempInvaid)
	                    	continue;
	                    
	                    if(!hasInit){
	                    	hasInit = true;
	                    	minValue = graphValue[i];
	                    	maxValue = graphValue[i];
	                    }else{
	                    	 if(minValue.valueY > graphValue[i].valueY)
	 	                        minValue = graphValue[i];
	                    }
	                    
	                    if(maxValue.valueY < graphValue[i].valueY)
	                        maxValue = graphValue[i];
	                }
                }else{
                	graphValue = null;
                }
                // If no sample was valid, min and max become 0 points, giving range "0~0".
                if(maxValue == null){
                	minValue = new GraphViewData(0, 0);
                	maxValue = new GraphViewData(0, 0);
                }
                // avgValue -1 makes the row show this "min~max" text, cut to integers: 18.6 and
                // 24.2 show as "18~24".
                itemBean =  new GraphItemBean(Graph_RomTemp, R.drawable.icon_chart_temperature, R.string.roomTemp, tempUnitRes, 
                		(int)minValue.valueY + "~" + (int)maxValue.valueY, 0, -1, minValue, maxValue);
                // Stores the possibly converted threshold, so the graph compares against the same
                // unit as the points.
                itemBean.involid = rm_tempInvaid;
                itemBean.graphDatas = graphValue;
                break;
            case Graph_RomWet:// room humidity
            	// Humidity uses the same offset-and-clamp reading as temperature, with 255 as the
            	// invalid value. An empty array also leads to a null series and 0~0.
            	if(bean.getDetail().geteHumidity() != null && bean.getDetail().geteHumidity().length > 0){
            		for (int i = 0; i < graphValue.length; i++) {
            			int index = i + sleepdot_timeoffset;
	                	if(index >= bean.getDetail().geteHumidity().length) index = bean.getDetail().geteHumidity().length - 1;
	                	
	                	double y = 0;
	                	if(index >= bean.getDetail().geteHumidity().length){
	                		y = 255;
	                	}else{
	                		y = bean.getDetail().geteHumidity()[index];
	                	}
                		
                		graphValue[i] = new GraphViewData(i, y);
						
                		//room humidity an invalid value of data
	                    if(graphValue[i].valueY == 255)
	                    	continue;
	                    
	                    if(!hasInit){
	                    	hasInit = true;
	                    	minValue = graphValue[i];
	                    	maxValue = graphValue[i];
	                    }else{
	                    	 if(minValue.valueY > graphValue[i].valueY)
	 	                        minValue = graphValue[i];
	                    }
	                    
	                    if(maxValue.valueY < graphValue[i].valueY)
	                        maxValue = graphValue[i];
	                }
            	}else{
            		graphValue = null;
            	}
            	if(maxValue == null){
                	minValue = new GraphViewData(0, 0);
                	maxValue = new GraphViewData(0, 0);
                }
                itemBean =  new GraphItemBean(Graph_RomWet, R.drawable.icon_chart_humidity, R.string.humidity_label, R.string.humidity_unit, 
                		(int)minValue.valueY + "~" + (int)maxValue.valueY, 0, -1, minValue, maxValue);
                itemBean.involid = 255;
                itemBean.graphDatas = graphValue;
                break;
            case Graph_Noise: // noise
            	// Unlike temperature and humidity, an empty noise array builds no bean, so the
            	// method returns null.
            	if(bean.getDetail().geteNoise() != null && bean.getDetail().geteNoise().length > 0){
            		for (int i = 0; i < graphValue.length; i++) {
            			int index = i + sleepdot_timeoffset;
	                	if(index >= bean.getDetail().geteNoise().length) index = bean.getDetail().geteNoise().length - 1;
	                	
	                	double y = 0;
	                	if(index >= bean.getDetail().geteNoise().length){
	                		y = 255;
	                	}else{
	                		y = bean.getDetail().geteNoise()[index];
	                	}
						graphValue[i] = new GraphViewData(i, y);
						//invalid noise value
	                    if(graphValue[i].valueY == 255)
	                    	continue;
	                    
	                    if(!hasInit){
	                    	hasInit = true;
	                    	minValue = graphValue[i];
	                    	maxValue = graphValue[i];
	                    }else{
	                    	 if(minValue.valueY > graphValue[i].valueY)
	 	                        minValue = graphValue[i];
	                    }
	                    
	                    if(maxValue.valueY < graphValue[i].valueY)
	                        maxValue = graphValue[i];
	                }
            		
            		
            		 if(maxValue == null){
                     	minValue = new GraphViewData(0, 0);
                     	maxValue = new GraphViewData(0, 0);
                     }
                     itemBean =  new GraphItemBean(Graph_Noise, R.drawable.icon_chart_noise, R.string.noise_label, R.string.noise_unit, 
                     		(int)minValue.valueY + "~" + (int)maxValue.valueY, 0, -1, minValue, maxValue);
                     itemBean.involid = 255;
                     itemBean.graphDatas = graphValue;
            	}
                break;
            case Graph_bright: // brightness	
            	// Light follows the noise pattern with 65535 as the invalid value, and an empty
            	// array also returns null.
            	if(bean.getDetail().geteLight() != null && bean.getDetail().geteLight().length > 0){
            		for (int i = 0; i < graphValue.length; i++) {
            			int index = i + sleepdot_timeoffset;
	                	if(index >= bean.getDetail().geteLight().length) index = bean.getDetail().geteLight().length - 1;
	                	
	                	double y = 0;
	                	if(index >= bean.getDetail().geteLight().length){
	                		y = 65535;
	                	}else{
	                		y = bean.getDetail().geteLight()[index];
	                	}
						graphValue[i] = new GraphViewData(i, y);
						//invalid light value
	                    if(graphValue[i].valueY == 65535)
	                    	continue;
	                    
	                    if(!hasInit){
	                    	hasInit = true;
	                    	minValue = graphValue[i];
	                    	maxValue = graphValue[i];
	                    }else{
	                    	 if(minValue.valueY > graphValue[i].valueY)
	 	                        minValue = graphValue[i];
	                    }
	                    
	                    if(maxValue.valueY < graphValue[i].valueY)
	                        maxValue = graphValue[i];
	                }
            		
            		if(maxValue == null){
                     	minValue = new GraphViewData(0, 0);
                     	maxValue = new GraphViewData(0, 0);
                     }
                     // Logs the light min/max before the range text is built.
                     LogUtil.log(TAG + " getGraphBean bright minY:" + minValue.valueY + ",maxY:" + maxValue.valueY);
                     itemBean =  new GraphItemBean(Graph_bright, R.drawable.icon_chart_brightness, R.string.roomLight, R.string.light_unit, 
                     		(int)minValue.valueY + "~" + (int)maxValue.valueY, 0, -1, minValue, maxValue);
                     itemBean.involid = 65535;
                     itemBean.graphDatas = graphValue;
            	}
            break;
		}
		
		// Null here covers unknown ids and the noise and light cases that found no samples.
		return itemBean;
	}
	
	/**
	 * Removes every row, then builds one per bean in list order. A null or empty list leaves the
	 * container empty. Each row is inflated without a parent, so the item layout's root parameters
	 * are not applied and addView uses defaults.
	 */
	private void initChildChart(){
		layoutChart.removeAllViews();
		
		int size = (graphListData == null) ? 0 : graphListData.size();
		for (int i = 0; i < size; i++) {
			View v = LayoutInflater.from(context).inflate(R.layout.item_graphview, null);
			LinearLayout graphParent = (LinearLayout)v.findViewById(R.id.item_draw);
			ImageView img = (ImageView)v.findViewById(R.id.item_graph_img);
			TextView label = (TextView)v.findViewById(R.id.item_graph_label);
			TextView unit = (TextView)v.findViewById(R.id.item_graph_unit);
			TextView range = (TextView)v.findViewById(R.id.item_graph_range);
			View space = v.findViewById(R.id.item_graph_space);
			TextView avgLabel = (TextView)v.findViewById(R.id.item_graph_avgLabel);
			TextView avgValue = (TextView)v.findViewById(R.id.item_graph_avgValue);
			
			GraphItemBean graphBean = graphListData.get(i);
			v.findViewById(R.id.item_graph_top);
			
			img.setImageResource(graphBean.iconRes);
			label.setText(graphBean.nameRes);
			unit.setText(graphBean.unitRes);
			// Applies the avgValue mode: 0 clears the view, -1 shows rangeValue, and anything else
			// is shown as a number.
			if(graphBean.avgValue == 0){
				range.setText("");
			}else if(graphBean.avgValue == -1){
				range.setText(graphBean.rangeValue);
			}else
				range.setText(String.valueOf(graphBean.avgValue));
			
			// Turnover rows are recognised by their icon and always have an empty range view,
			// whatever avgValue holds.
			if(graphBean.iconRes == R.drawable.icon_chart_turnover){
				range.setText("");
			}
			// The average views and the spacer are hidden for every row, so only the range view
			// carries a number.
			avgLabel.setVisibility(View.GONE);
			avgValue.setVisibility(View.GONE);
			space.setVisibility(View.GONE);
			// The graph must be built after the bean's fields are read here, because
			// createOtherGraphView may replace a null graphDatas with an empty array.
			LineGraphView graphView = createOtherGraphView(graphBean);
			graphParent.removeAllViews();
			graphParent.addView(graphView);
			layoutChart.addView(v);
		}
	}
}
