/*
 * Shows actions for the one recording whose name the list screen saved under "prefeditfile":
 * delete, rename, share or cancel. Recordings live in the Recorder folder under the app's external
 * files, and each .aac may have a .wfd companion with the same base name in the Wfd folder; delete
 * and rename act on both. After a delete or rename it updates "preflastfile" and returns RESULT_OK
 * so the caller rebuilds its list, while share and cancel return RESULT_CANCELED.
 */
package minebex.com.hifiRecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class act_optionsFile extends Activity
{
	private String editselec;
	private File folder = null;
	File[] files;
	private boolean dupli;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layoptionsfile);
		
		// Replaces any earlier VM policy with one that has no checks enabled.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		
		folder = new File(getExternalFilesDir(null) + "/Recorder");
		// obtiene el archivo seleccionado
		SharedPreferences preferences = getSharedPreferences("general", Context.MODE_PRIVATE);
		// The default matches the placeholder the file list shows when the folder is empty.
		editselec = preferences.getString("prefeditfile", "no records!");

		TextView mensaje = findViewById(R.id.tv_msg);
		mensaje.setText(getString(R.string.chooseaction).concat(" ").concat(editselec));
	}
	// renombrar el archivo
	public void b_rename(View v) {
		rename();
	}
	// borrar el archivo
	public void b_delete(View v) {
			if (editselec != null) {
			String path = folder.toString() + "/" + editselec;
			File archivo = new File(path);
			archivo.delete();
			// y su info .wfd
			String filewfd = editselec.replace(".aac", ".wfd");
			File middlefile = new File(getExternalFilesDir(null) + "/Wfd/" + filewfd);
			if (middlefile.exists()) {
				middlefile.delete();
			}
			// SE PUEDEN GRABAR dos archivos con el mismo nombre pero diferente extension
			// abc.aac y abc.wfd
				
			// actualiza... se crea la lista de archivos
			ArrayList<String> MyFiles = new ArrayList<>();
			// guarda los archivos
			File d = new File(getExternalFilesDir(null) + "/Recorder");
			// The folder is listed again after the delete to choose which recording becomes the
			// new last file.
			File[] files = d.listFiles();
			if (files != null) {
				// o añade a la lista cada nombre de archivo
				for (File value : files) {
					MyFiles.add(value.getName());
				}
			}
			int auxsize = MyFiles.size();
			// ordena la lista
			Collections.sort(MyFiles);
			String prefLastFile;
			// aquí si está vacío mensaje no hay archivos
			if (auxsize > 0) {
				// The list is sorted case-sensitively, so after deleting "b.aac" from {"a.aac",
				// "b.aac"} the last file becomes "a.aac"; an empty folder gives "no records!".
				prefLastFile = MyFiles.get(0);
			}else{
				prefLastFile = "no records!";
			}

			SharedPreferences preferences = getSharedPreferences("general", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("preflastfile", prefLastFile);
			editor.apply();

			setResult(RESULT_OK, null);
			finish();
		}
	}
	// compartir
	public void b_share(View v) {
		String path = folder.toString() + "/" + editselec;
		File modelLocation = new File(path);
		String emailText = getString(R.string.emailmessage);

		try {
			int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK;
			Intent intent = new Intent(Intent.ACTION_SEND);
			// Check if the file exists
			if (modelLocation.exists() && modelLocation.canRead()) {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setFlags(flags);
				// From Android N on, a content Uri is built through FileProvider under the
				// authority package name plus ".provider"; earlier versions pass a plain file Uri.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", modelLocation);
					intent.setDataAndType(fileUri, "file");
					intent.putExtra(Intent.EXTRA_STREAM, fileUri);
				} else {
					intent.setDataAndType(Uri.fromFile(modelLocation), "file");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(modelLocation));
				}
				intent.setType("audio/aac");
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.emailsubject));
				intent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
				startActivity(intent);
			}
			else {
				// Returning here skips finish, so the screen stays open after the toast.
				Toast.makeText(this, "Attachment Error", Toast.LENGTH_LONG).show();
				return;
			}
		} catch (Exception e) {
			// Any exception while building or starting the share shows its text in a toast, and
			// the activity still finishes.
			Toast.makeText(this, "Error... " + e, Toast.LENGTH_LONG).show();
		}
		setResult(RESULT_CANCELED, null);
		finish();
	}
	// cancelar actividad
	public void b_cancel(View v) {
		setResult(RESULT_CANCELED, null);
		finish();
	}

	public void rename() {
		View v1 = LayoutInflater.from(act_optionsFile.this).inflate(R.layout.tittle, null);
		final AlertDialog alert = new AlertDialog.Builder(act_optionsFile.this).create();

		final EditText text = v1.findViewById(R.id.input_tittle);
		final Button btn_ok = v1.findViewById(R.id.btn_ok_name);
		final Button btn_cancel = v1.findViewById(R.id.btn_cancel_name);

		InputFilter[] FilterArray = new InputFilter[1];
		// The limit applies to the base name before ".aac" is appended, so a full name is at most
		// 26 characters.
		FilterArray[0] = new InputFilter.LengthFilter(22);
		text.setFilters(FilterArray);

		// The field starts with the current name minus its extension, e.g. "take1".
		text.setText(editselec.replace(".aac", ""));

		btn_cancel.setOnClickListener(v -> alert.dismiss());

		btn_ok.setOnClickListener(v -> {
			String newString = text.getText().toString();
			newString = newString.concat(".aac");

			if (newString.equals(".aac") | newString.equals(" .aac")) {
				info(getString(R.string.infoempty));
			} else {
				// VALIDA IGUAL NOMBRE
				ArrayList<String> MyFiles2 = new ArrayList<>();
				File d2 = new File(getExternalFilesDir(null) + "/Recorder");
				files = d2.listFiles();

				if (files != null) {
					for (File value : files) {
						MyFiles2.add(value.getName());
					}
				}
				int auxsize2 = MyFiles2.size();
				dupli = false;
				// Every name in the folder is compared case-insensitively, so typing "Take1"
				// clashes with an existing "take1.aac"; setting i to the size ends the loop at the
				// first match.
				for (int i = 0; i < auxsize2; i++) {
					if (newString.equalsIgnoreCase(MyFiles2.get(i))) {
						dupli = true;
						info(getString(R.string.inforepe));
						i = auxsize2; // termina
					}
				}
				// FIN VALIDA IGUAL NOMBRE
				if (!dupli) {
					// se renombran los archivos (el .aac y el .wfd)
					File directory = new File(getExternalFilesDir(null) + "/Recorder");
					File f_new = new File(directory, newString);
					File f_old = new File(directory, editselec);
					f_old.renameTo(f_new);
					// ahora se renombra el .wfd
					String filewfdnew = newString.replace(".aac", ".wfd");
					String filewfdold = editselec.replace(".aac", ".wfd");

					// The .wfd companion is renamed only if it exists, e.g. renaming "take1.aac"
					// to "song.aac" also moves Wfd/take1.wfd to Wfd/song.wfd.
					File directory3 = new File(getExternalFilesDir(null) + "/Wfd");
					File f3_new = new File(directory3, filewfdnew);
					File f3_old = new File(directory3, filewfdold);
					if (f3_old.exists()) {
						f3_old.renameTo(f3_new);
					}
					// pasa el nuevo nombre a las preferences
					SharedPreferences preferences = getSharedPreferences("general", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					// graba la ultima grabacion en las preferencias
					editor.putString("preflastfile", newString);
					editor.apply();
				}
			}
			// Every press of OK closes the dialog and finishes with RESULT_OK, including when an
			// empty or duplicate name was rejected.
			alert.dismiss();
			setResult(RESULT_OK, null);
			finish();
		});
		alert.setView(v1);
		alert.show();
	}

	/**
	 * Shows a message in a custom toast layout, centred on screen and shifted 30 pixels down, for
	 * the long duration.
	 */
	private void info(String message){
		Context context = getApplicationContext();
		LayoutInflater inflater = getLayoutInflater();
		@SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.toastlayout, null);

		Toast toast = new Toast(context);

		TextView text = layout.findViewById(R.id.toasttext);
		text.setText(message);

		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 30);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
}
