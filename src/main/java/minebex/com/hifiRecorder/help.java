/*
 * Shows the static help layout; the salir button closes it and returns to the activity below.
 */
package minebex.com.hifiRecorder;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class help extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helplayout);
	}

	public void salir(View view) {
		finish();
	}
}
