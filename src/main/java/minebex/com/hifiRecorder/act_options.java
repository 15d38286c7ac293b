/*
 * Lets the user pick a recording quality and a microphone mode from two spinners, loading the
 * current choices from the "general" shared preferences and saving the chosen spinner positions
 * back as integers when accepted. The same screen links to the help screen, the store rating page
 * and a developer app listing. Each path finishes the activity, reporting RESULT_OK only after the
 * settings are saved and RESULT_CANCELED otherwise.
 */
package minebex.com.hifiRecorder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

public class act_options extends Activity
{
	Button btn_cancel, btn_aceptar;
	Spinner spinner_quality, spinner_mode;
	String[] recquality, micmode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layoutopt);

		btn_cancel = findViewById(R.id.btn_cancel);
		btn_aceptar = findViewById(R.id.btn_aceptar);

		btn_cancel.setOnClickListener(cancelListener);
		btn_aceptar.setOnClickListener(aceptListener);

		spinner_quality = findViewById(R.id.spinner_quality);
		spinner_mode = findViewById(R.id.spinner_mode);

		// The order of these labels defines what a stored index means: position 0 is quality1 and
		// 3 is quality4, so reordering them changes which setting a saved value selects.
		recquality = new String[]{
				getString(R.string.quality1),
				getString(R.string.quality2),
				getString(R.string.quality3),
				getString(R.string.quality4)
		};
		micmode = new String[]{
				getString(R.string.micmode1),
				getString(R.string.micmode2),
				getString(R.string.micmode3)
		};
		// obtiene los preferences
		SharedPreferences prefe = getSharedPreferences("general", Context.MODE_PRIVATE);
		// Stored values are spinner positions, not codes; both default to 1, the second entry,
		// when nothing has been saved yet.
		int prefquality = prefe.getInt("prefquality", 1);
		int prefmicmode = prefe.getInt("prefmicmode", 1);

		ArrayAdapter<String> quality = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, recquality);
		quality.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_quality.setAdapter(quality);
		// Selection is applied after the adapter is attached so the index refers to the loaded
		// labels; a stored 2 selects quality3.
		spinner_quality.setSelection(prefquality);

		ArrayAdapter<String> mode = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, micmode);
		mode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_mode.setAdapter(mode);
		spinner_mode.setSelection(prefmicmode);
	}

	/**
	 * Cancel writes nothing, so the preferences keep their earlier values.
	 */
	private final View.OnClickListener cancelListener = v -> {
		setResult(RESULT_CANCELED, null);
		finish();
	};
	private final View.OnClickListener aceptListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int seleccionado1 = spinner_quality.getSelectedItemPosition();
			int seleccionado2 = spinner_mode.getSelectedItemPosition();

			SharedPreferences prefe = act_options.this.getSharedPreferences("general", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefe.edit();
			// Picking the third quality and the first mode stores prefquality=2 and prefmicmode=0;
			// apply updates the in-memory preferences at once, so a caller reading them after
			// RESULT_OK sees the new values.
			editor.putInt("prefquality", seleccionado1);
			editor.putInt("prefmicmode", seleccionado2);
			editor.apply();
			// se retorna de la activity y se finaliza
			setResult(RESULT_OK, null);
			finish();
		}
	};
	// muestra el layout de ayuda
	public void help(View view) {
		// Help opens as a separate activity while this screen finishes, so going back from help
		// does not return here.
		Intent intent_help = new Intent(this, help.class);
		startActivity(intent_help);
		finish();
	}
	// rate y more apps
	public void rate(View view) {
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent intentAskReq = new Intent(Intent.ACTION_VIEW, uri);
		// NO_HISTORY keeps the store page out of the back stack once left, and NEW_DOCUMENT with
		// MULTIPLE_TASK open it in its own task.
		intentAskReq.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			// If no app handles the market scheme, the ActivityNotFoundException path opens the
			// web page for the same package instead.
			startActivity(intentAskReq);
		} catch (ActivityNotFoundException e) {
			// play store not in device
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
		}
		setResult(RESULT_CANCELED, null);
		finish();
	}

	public void moreapps(View view) {
		// Opens the developer listing in whatever app handles the https link.
		Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper");
		Intent intent_moreapps = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent_moreapps);
		setResult(RESULT_CANCELED, null);
		finish();
	}
}
