/*
 * Sends analytics events to Flurry through static methods. Events without parameters are posted to
 * the main thread and logged after 100 ms; events with parameters are logged at once after their
 * JSON text is turned into a string map. Timed events use the shared recordList under lock:
 * startRecording ignores a name already started, and stopRecording ignores a name not started,
 * then ends the Flurry timed event.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsController {
	private static Activity mActivity;
	/**
	 * Names of timed events started but not yet stopped; startRecording and stopRecording read and
	 * change it under lock.
	 */
	public static List<String> recordList = new ArrayList<String>();
	private static Object lock = new Object();

	public static void init(Activity activity) {
		mActivity = activity;
	}

	/**
	 * 发送Event事件.
	 * 
	 * @param name
	 *            事件名称
	 */
	public final static void recording(final String name) {
		recording(name, null);
	}

	/**
	 * 发送Event事件.如无参数,请传null.
	 * 
	 * @param name
	 *            事件名称
	 * @param parasJson
	 *            Json字符串,如:{"卡牌名字":"卡牌名"}.
	 */
	public final static void recording(final String name, String parasJson) {
		if (parasJson == null) {// 无参数的事件统计,延迟100毫秒在主线程发送
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.i("FlurryAgent", "FlurryAgent record start");
					FlurryAgent.logEvent(name);
					Log.i("FlurryAgent", "FlurryAgent record end");
				}
			}, 100);
		} else {
			// Here parasJson is non-null, so an unparsable string still yields an event with an
			// empty map and no timing.
			Map<String, String> paras = convertJsonToMap(parasJson);
			recordingEvent(name, paras, false);
		}
	}

	/**
	 * 一个Event事件的统计开始,请确保停止统计.
	 * 
	 * @param name
	 *            事件名称
	 */
	public final static void startRecording(String name) {
		startRecording(name, null);
	}

	public final static void startRecording(String name, String parasJson) {
		synchronized (lock) {
			// A second start for the same name before its stop is ignored, so each name has at
			// most one open timed event.
			if (recordList.contains(name)) {
				Log.i("FlurryAgent", name + " is in recording.");
				return;
			}
			recordList.add(name);
		}
		// Conversion and logging run outside the lock; a null parasJson gives an empty map, so the
		// event is timed but has no parameters.
		Map<String, String> paras = convertJsonToMap(parasJson);
		recordingEvent(name, paras, true);
	}

	/**
	 * 一个Event事件的统计停止,请确保调用开始方法体与后调用.
	 * 
	 * @param name
	 *            事件名称
	 */
	public final static void stopRecording(String name) {
		synchronized (lock) {
			if (!recordList.contains(name)) {
				Log.i("FlurryAgent", name + " is not in recording.");
				return;
			}
			// The name is removed before endTimedEvent, so a later startRecording with the same
			// name is accepted.
			recordList.remove(name);
		}
		FlurryAgent.endTimedEvent(name);
	}

	/**
	 * 发送事件.
	 */
	private final static void recordingEvent(String name,
			Map<String, String> paras, boolean isRecordTime) {
		Log.i("FlurryAgent", "FlurryAgent record start");
		FlurryAgent.logEvent(name, paras, isRecordTime);
		Log.i("FlurryAgent", "FlurryAgent record end");
	}

	/**
	 * Json字符串转成Map
	 */
	private static Map<String, String> convertJsonToMap(String parasJson) {
		// Values are read as strings, so {"n":3} gives n to "3"; a string that fails to parse is
		// only printed, and the map stays empty.
		Map<String, String> paras = new HashMap<String, String>();
		if (parasJson != null) {
			try {
				JSONObject object = new JSONObject(parasJson);
				Iterator<?> iter = object.keys();
				while (iter.hasNext()) {
					String key = iter.next().toString();
					String value = object.getString(key);
					paras.put(key, value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return paras;
	}
}
