// Stand-in for the cocos2d-x engine's activity: a plain Activity. The engine, its native
// library and its GL view are not part of this project and are not rebuilt here.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
