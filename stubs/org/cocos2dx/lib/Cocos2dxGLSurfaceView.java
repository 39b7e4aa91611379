// Stand-in for the cocos2d-x engine's GL view: no renderer, it logs its pauses and resumes.
package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class Cocos2dxGLSurfaceView extends View {
	private EditText textField;

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setTextField(EditText textField) { this.textField = textField; }
	public void onPause() { Log.i("Cocos2dxGLSurfaceView", "onPause"); }
	public void onResume() { Log.i("Cocos2dxGLSurfaceView", "onResume"); }
}
