/*
 * Robolectric tests of the file list screen and the file options screen, reached from the main
 * screen the way a user would. Each test first seeds recordings with Screens.recording, which
 * writes files into the external Recorder and Wfd folders and makes the last one written the
 * current file in the shared preferences. It then opens a screen through Screens.open and checks
 * the files on disk, the preference keys and the activity result. The helpers renameDialog and
 * rename chain a fresh launch, a tap on File options, a tap on Rename and the dialog's own OK
 * button, so each rename attempt starts from a new main screen.
 */
package minebex.com.hifiRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesTest
{
    /**
     * Reads every row of the list's adapter as a String, so an assertion can compare the whole
     * visible list in order; this assumes the adapter holds strings.
     */
    private static List<String> items(ListView list)
    {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) l.add((String) list.getAdapter().getItem(i));
        return l;
    }

    private static String toastText()
    {
        // Takes the latest toast and reads the toasttext view of its custom layout; it throws a
        // NullPointerException if no toast has been shown yet.
        Toast t = ShadowToast.getLatestToast();
        return ((TextView) t.getView().findViewById(R.id.toasttext)).getText().toString();
    }

    // abre las opciones del archivo actual y pulsa Rename
    private static AlertDialog renameDialog()
    {
        Screens.click(Screens.open(Screens.launch().get(), "File options", act_optionsFile.class), "Rename");
        // The latest dialog Robolectric tracked is the rename dialog, because the tap above has
        // just opened it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // escribe el nombre en el dialogo y acepta
    private static void rename(AlertDialog d, String name)
    {
        ((EditText) d.findViewById(R.id.input_tittle)).setText(name);
        // The rename is committed through the layout's btn_ok_name view, not a standard dialog
        // button.
        d.findViewById(R.id.btn_ok_name).performClick();
    }

    @Test
    public void fileListSelectsOpensOptionsAndRefreshes() throws Exception
    {
        MainActivity main = Screens.launch().get();
        act_file files = Screens.open(main, "Files", act_file.class);
        ListView list = files.findViewById(R.id.listviewfiles);
        // With no recordings the list shows a single placeholder row, and a long press on that row
        // must not start the options screen.
        assertEquals(List.of("no records!"), items(list));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertNull(shadowOf(files).getNextStartedActivityForResult());

        Screens.recording("b.aac", 1000);
        Screens.recording("A.aac", 1000);
        Screens.recording("c.aac", 1000);
        // The activity is built again directly, so it reads the three recordings just written; the
        // expected order is A.aac, b.aac, c.aac.
        files = Robolectric.buildActivity(act_file.class).setup().get();
        list = files.findViewById(R.id.listviewfiles);
        assertEquals(List.of("A.aac", "b.aac", "c.aac"), items(list));

        // A long press on row 2 (c.aac) stores that name under prefeditfile and starts the options
        // screen for a result.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        ShadowActivity.IntentForResult opt = shadowOf(files).getNextStartedActivityForResult();
        assertEquals(act_optionsFile.class.getName(), opt.intent.getComponent().getClassName());
        assertEquals("c.aac", Screens.prefs().getString("prefeditfile", ""));
        // c.aac is deleted before RESULT_OK is delivered, so the two remaining rows show that the
        // list is reloaded from disk on return.
        new File(Screens.dir("Recorder"), "c.aac").delete();
        shadowOf(files).receiveResult(opt.intent, Activity.RESULT_OK, null);
        assertEquals(List.of("A.aac", "b.aac"), items(list));

        // A plain tap on row 1 makes b.aac the current file, sets RESULT_OK and finishes the
        // screen.
        list.performItemClick(null, 1, 1);
        assertTrue(files.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
        assertEquals("b.aac", Screens.prefs().getString("preflastfile", ""));
    }

    @Test
    public void renameMovesAudioAndWaveform() throws Exception
    {
        // old.aac gets an 80-line waveform with every level at 30, so the rename has to move two
        // files.
        Screens.recording("old.aac", 1000, 30);
        act_optionsFile opt = Screens.open(Screens.launch().get(), "File options", act_optionsFile.class);
        assertEquals("Choose an action for old.aac", Screens.text(opt, R.id.tv_msg));
        Screens.click(opt, "Rename");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = d.findViewById(R.id.input_tittle);
        // The input starts with the current name without its .aac extension.
        assertEquals("old", input.getText().toString());
        input.setText("a name that is far longer than allowed");
        // The over-long text is cut to 22 characters, which shows that the field limits its
        // length.
        assertEquals(22, input.getText().length());
        rename(d, "new");

        // After the rename both new files exist and both old ones are gone; the current file
        // follows the new name and the options screen returns RESULT_OK.
        assertTrue(new File(Screens.dir("Recorder"), "new.aac").exists() && new File(Screens.dir("Wfd"), "new.wfd").exists());
        assertFalse(new File(Screens.dir("Recorder"), "old.aac").exists() || new File(Screens.dir("Wfd"), "old.wfd").exists());
        assertEquals("new.aac", Screens.prefs().getString("preflastfile", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(opt).getResultCode());
    }

    @Test
    public void renameRefusesEmptyAndExistingNames() throws Exception
    {
        Screens.recording("other.aac", 1000);
        Screens.recording("mine.aac", 1000);
        // An empty name is refused with the infoempty toast.
        rename(renameDialog(), "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.infoempty), toastText());
        // OTHER differs from the existing other.aac only in case, yet the test expects the
        // duplicate-name toast, and mine.aac must stay on disk and remain current.
        rename(renameDialog(), "OTHER");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.inforepe), toastText());
        assertTrue(new File(Screens.dir("Recorder"), "mine.aac").exists());
        assertEquals("mine.aac", Screens.prefs().getString("preflastfile", ""));
    }

    @Test
    public void deleteRemovesAudioAndWaveform() throws Exception
    {
        Screens.recording("first.aac", 1000);
        // second.aac is seeded last, so it is the current file; deleting it removes both its audio
        // and its waveform, and first.aac becomes current.
        Screens.recording("second.aac", 1000, 30);
        act_optionsFile opt = Screens.open(Screens.launch().get(), "File options", act_optionsFile.class);
        Screens.click(opt, "Delete");
        assertFalse(new File(Screens.dir("Recorder"), "second.aac").exists() || new File(Screens.dir("Wfd"), "second.wfd").exists());
        assertEquals("first.aac", Screens.prefs().getString("preflastfile", ""));

        // Deleting first.aac, the only recording left, sets the current name to the placeholder
        // text and finishes the options screen.
        opt = Screens.open(Screens.launch().get(), "File options", act_optionsFile.class);
        Screens.click(opt, "Delete");
        assertEquals("no records!", Screens.prefs().getString("preflastfile", ""));
        assertTrue(opt.isFinishing());
    }

    @Test
    public void shareSendsContentUriOfTheFile() throws Exception
    {
        File aac = Screens.recording("song.aac", 1000);
        act_optionsFile opt = Screens.open(Screens.launch().get(), "File options", act_optionsFile.class);
        Screens.click(opt, "Share");
        // The share intent must carry a content URI from the app's provider authority, not a file
        // path.
        Intent send = shadowOf(opt).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/aac", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("minebex.com.hifiRecorder.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/song.aac"));

        // Once the audio file is gone, Share shows the Attachment Error toast and starts no
        // activity.
        aac.delete();
        opt = Screens.open(Screens.launch().get(), "File options", act_optionsFile.class);
        Screens.click(opt, "Share");
        assertEquals("Attachment Error", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(opt).getNextStartedActivity());
    }

    @Test
    public void cancelReturnsWithoutChange() throws Exception
    {
        Screens.recording("keep.aac", 1000, 30);
        MainActivity main = Screens.launch().get();
        act_optionsFile opt = Screens.open(main, "File options", act_optionsFile.class);
        // Cancel finishes with RESULT_CANCELED and leaves the recording on disk.
        Screens.click(opt, "Cancel");
        assertTrue(opt.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(opt).getResultCode());
        assertTrue(new File(Screens.dir("Recorder"), "keep.aac").exists());

        // Cancel on the file list also finishes it and keeps keep.aac as the current file.
        act_file files = Screens.open(Screens.launch().get(), "Files", act_file.class);
        Screens.click(files, "Cancel");
        assertTrue(files.isFinishing());
        assertEquals("keep.aac", Screens.prefs().getString("preflastfile", ""));
    }
}
