/*
 * Shared helpers for the Robolectric tests: launching the main screen with a launcher intent,
 * pressing views by their text, following the intent a main-screen button starts, and seeding
 * recordings. A recording is a file in the external Recorder folder, plus an optional waveform in
 * Wfd. Its duration and audio flag are registered with the shadow metadata retriever and media
 * player, so the app reads it as valid audio. Each recording becomes the current file in the
 * general preferences.
 */
package minebex.com.hifiRecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

// lo comun a los tests: arrancar como el launcher, pulsar por texto, grabaciones de prueba
class Screens
{
    /**
     * Runs MainActivity through create, start and resume with a main/launcher intent and returns
     * the controller, so tests can pause or resume it.
     */
    static ActivityController<MainActivity> launch()
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    // pulsa el boton de la principal y da el intent de la pantalla que abre, como lo hace la app
    static Intent opened(MainActivity main, String button)
    {
        ShadowActivity shadow = shadowOf(main);
        shadow.getNextStartedActivityForResult(); // la peticion del permiso
        click(main, button);
        // Takes the start made for result by the tap; this throws if the tap started nothing for
        // result.
        Intent intent = shadow.getNextStartedActivityForResult().intent;
        while (shadow.getNextStartedActivity() != null) { } // la lista de arrancadas, vacia
        return intent;
    }

    static <T extends Activity> T open(MainActivity main, String button, Class<T> screen)
    {
        // Builds and sets up the target screen from the captured intent, so it receives exactly
        // what the app sent.
        return Robolectric.buildActivity(screen, opened(main, button)).setup().get();
    }

    static File dir(String name)
    {
        File d = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        // mkdirs makes sure the folder exists before a test writes into it; its result is ignored
        // when the folder already exists.
        d.mkdirs();
        return d;
    }

    // un .aac valido de durationMs, con su .wfd si se dan niveles, y lo deja como actual
    static File recording(String name, int durationMs, int... levels) throws IOException
    {
        File aac = new File(dir("Recorder"), name);
        try (FileWriter w = new FileWriter(aac)) { w.write("aac"); }
        // The shadow retriever and player answer by path, so these registrations are what make the
        // file count as audio with the given duration.
        ShadowMediaMetadataRetriever.addMetadata(aac.toString(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(aac.toString(), android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(aac.toString()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        if (levels.length > 0)
        {
            try (FileWriter w = new FileWriter(new File(dir("Wfd"), name.replace(".aac", ".wfd"))))
            {
                // The waveform always has 80 lines and cycles through the given levels: levels 10,
                // 85, 0 give 10, 85, 0, 10, 85, and so on.
                for (int n = 0; n < 80; n++) w.write(levels[n % levels.length] + "\n");
            }
        }
        // commit writes synchronously, so the activity launched next reads this name.
        prefs().edit().putString("preflastfile", name).commit();
        return aac;
    }

    static android.content.SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("general", Context.MODE_PRIVATE);
    }

    static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // pulsa la vista con ese texto, como lo haria el usuario
    static void click(Activity a, String label)
    {
        // The search starts at the decor view, so a matching view anywhere in the window is found.
        View v = find(a.getWindow().getDecorView(), label);
        if (v == null) throw new AssertionError("no view " + label);
        v.performClick();
    }

    private static View find(View v, String label)
    {
        // Depth-first search that returns the first TextView, buttons included, whose text matches
        // exactly; contentEquals compares against any CharSequence.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }
}
