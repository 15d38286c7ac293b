package minebex.com.hifiRecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the Recorder folder. A tap returns the name as "preflastfile", and a long press stores it
 * as "prefeditfile" for act_optionsFile.
 */
public class act_file extends Activity
{
	private boolean listavacia = true;
	private int itemline;
	String textoselect = "";
	private static final int CODIGO_ACTIVIDAD_OPTIONSFILE = 5;
	private ArrayList<String> FilesInFolder;
	private File folder = null; 
	File[] files;
	private ListView listviewfiles;
	private String selec;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.laymenufile);
		
		listviewfiles = findViewById(R.id.listviewfiles);
		itemline = R.layout.listitem;

		folder = new File(getExternalFilesDir(null) + "/Recorder");

		// actualiza la lista y la muestra
		updatefilelist();
	}

	private void updatefilelist()	{

		// GetFiles never returns null. An empty or unlistable folder yields the single entry "no
		// records!".
		FilesInFolder = GetFiles(folder.toString());
		Collections.sort(FilesInFolder, String.CASE_INSENSITIVE_ORDER);
		
		if (FilesInFolder != null) {
			listviewfiles.setAdapter(new ArrayAdapter<>(act_file.this, itemline, FilesInFolder));
		}
		// A tap on the placeholder stores "no records!" as the last file, the same value
		// act_optionsFile writes when the folder empties.
		listviewfiles.setOnItemClickListener((parent, clickedView, position, id) -> {
			textoselect = FilesInFolder.get(position);
			SharedPreferences preferences = getSharedPreferences("general", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// graba la ultima grabacion en las preferencias
			editor.putString("preflastfile", textoselect);
			editor.apply();
			// y retorna la info
			setResult(RESULT_OK, null);
			finish();
		});
		listviewfiles.setOnItemLongClickListener((parent, clickedView, position, id) -> {
			selec = FilesInFolder.get(position);
			SharedPreferences preferences = getSharedPreferences("general", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// graba la ultima grabacion en las preferencias
			editor.putString("prefeditfile", selec);
			editor.apply();
			
			// listavacia stops the options screen from opening for the placeholder entry.
			if (selec != null && !listavacia) {
				// abre la actividad
				Intent intent_options_file = new Intent(act_file.this, act_optionsFile.class);
				startActivityForResult(intent_options_file, CODIGO_ACTIVIDAD_OPTIONSFILE);
			}
			return true;
		});
	}

	// regresa una lista de archivos de thruta.. aquí la ruta Recorder
	private ArrayList<String> GetFiles(String DirectoryPath)
	{
		ArrayList<String> MyFiles = new ArrayList<>();
		// guarda los archivos
		File f = new File(DirectoryPath);
		files = f.listFiles();
		// aquí... si está vacío mensaje no hay archivos
		if (files == null || files.length == 0) {
			MyFiles.add("no records!");
			listavacia = true;
		} else {
			// o añade a la lista cada nombre de archivo
			for (File file : files) {
				MyFiles.add(file.getName());
				listavacia = false;
			}
		}
		// ordena la lista de archivos y retorna
		Collections.sort(MyFiles);		
		return MyFiles;
	}

	@Override
	public void onActivityResult(int codigo, int resultado, Intent datos)
	{
		super.onActivityResult(codigo, resultado, datos);

		// Only RESULT_OK from the options screen (delete or rename) reloads the list. Share and
		// cancel return RESULT_CANCELED.
		if ((codigo == CODIGO_ACTIVIDAD_OPTIONSFILE)&&(resultado == RESULT_OK)) {
			updatefilelist();
		}
	}

	public void cancel(View view) {
		setResult(RESULT_OK, null);
		finish();
	}
}
