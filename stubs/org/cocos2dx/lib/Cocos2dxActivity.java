// Stand-in for the cocos2d-x engine's activity: the native game calls these hooks through it.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
	public static int screenWidth, screenHeight;

	protected void setPackageName(String packageName) {}
	protected void OnAnalyticsPage(String pageTag) {}
	protected void OnAnalyticsEvent(String eventTag) {}
	protected void OnUserCmd(String cmd) {}
}
