// Stand-in for the camera application's MonitoredActivity, which is not served as a library:
// a plain Activity, the base that CropMonitoredActivity extends.
package com.android.camera;

import android.app.Activity;

public class MonitoredActivity extends Activity {
}
