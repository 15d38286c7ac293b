/*
 * Robolectric tests of the main recorder screen: its startup state, loading the current recording
 * and its waveform, the permission result, recording, playback, and the buttons that open other
 * screens. Tests seed files and preferences through Screens and launch the activity as the
 * launcher would. They then drive it with clicks and advance the main looper's clock with idle, so
 * timer updates to labels and bars run in simulated time. The private fields mRecorder and
 * mplayermic are read by reflection to check that the recorder and the player are created and
 * released.
 */
package minebex.com.hifiRecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Reads the message of the latest dialog from its toasttext view; it throws if no such dialog
     * has been shown.
     */
    private static String dialogText()
    {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) d.findViewById(R.id.toasttext)).getText().toString();
    }

    private static void idle(int ms)
    {
        // Advances the main looper's clock by ms and runs every task that falls due in that span,
        // so timer-driven updates happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startShowsNoRecords()
    {
        // With no recordings, the name label shows the placeholder, the storage label ends with MB
        // available, both folders are created and the record permission is requested.
        MainActivity main = Screens.launch().get();
        assertEquals("no records!", Screens.text(main, R.id.labelRecname));
        assertTrue(Screens.text(main, R.id.labelStorage).endsWith("MB available"));
        File ext = main.getExternalFilesDir(null);
        assertTrue(new File(ext, "Recorder").isDirectory() && new File(ext, "Wfd").isDirectory());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void startShowsRecordingAndItsWaveform() throws Exception
    {
        // A 65-second recording whose waveform cycles through levels 10, 85 and 0 across its 80
        // lines.
        Screens.recording("REC_1.aac", 65000, 10, 85, 0);
        MainActivity main = Screens.launch().get();
        assertEquals("REC_1.aac", Screens.text(main, R.id.labelRecname));
        // 65000 ms is 65 s, which both duration labels show as 0:01:05.
        assertEquals("Duration: 0:01:05", Screens.text(main, R.id.labelDuration));
        assertEquals("0:01:05", Screens.text(main, R.id.labelTimeTot));
        // las 80 barras, cada una de alto 2 * nivel (alto 250)
        MainActivity.CursorAWF cursor = (MainActivity.CursorAWF) ((FrameLayout) main.findViewById(R.id.fLayWf)).getChildAt(0);
        // Laying the cursor view out at 800 by 250 gives it a size; onDraw then gets a Canvas that
        // only records each line's height.
        cursor.layout(0, 0, 800, 250);
        List<Integer> bars = new ArrayList<>();
        cursor.onDraw(new Canvas()
        {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint p) { bars.add((int) (y1 - y0)); }
        });
        assertEquals(80, bars.size());
        // Bar n follows the seeded cycle: for n = 4, 4 % 3 = 1 picks level 85, so the height must
        // be 170.
        for (int n = 0; n < 80; n++) assertEquals(2 * new int[]{10, 85, 0}[n % 3], (int) bars.get(n));
        // el .wfd leido no queda abierto
        File wfd = new File(Screens.dir("Wfd"), "REC_1.wfd").getCanonicalFile();
        // Every descriptor the process holds open is resolved and compared with the waveform
        // file's canonical path.
        for (File fd : new File("/proc/self/fd").listFiles()) assertNotEquals(wfd, fd.getCanonicalFile());
    }

    @Test
    public void startWarnsOfMissingWaveformAndInvalidAudio() throws Exception
    {
        // A recording seeded without levels has no .wfd, so startup shows the nowaveform dialog.
        Screens.recording("nowf.aac", 5000);
        MainActivity main = Screens.launch().get();
        assertEquals("nowf.aac", Screens.text(main, R.id.labelRecname));
        assertEquals(main.getString(R.string.nowaveform), dialogText());

        // A one-byte noise.aac without registered metadata is made current, and its label must get
        // the novalid suffix.
        Screens.prefs().edit().putString("preflastfile", "noise.aac").commit();
        File noise = new File(Screens.dir("Recorder"), "noise.aac");
        Files.write(noise.toPath(), new byte[]{1});
        main = Screens.launch().get();
        assertEquals("noise.aac" + main.getString(R.string.novalid), Screens.text(main, R.id.labelRecname));
        // sin duracion, play no cae y vuelve al estado inicial
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(noise.toString()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        main.findViewById(R.id.btnmicplay).performClick();
        // 250 ms of looper time pass after the tap before the play button is checked.
        idle(250);
        assertTrue(main.findViewById(R.id.btnmicplay).isEnabled());
    }

    @Test
    public void refusedPermissionClosesTheScreen()
    {
        MainActivity main = Screens.launch().get();
        String[] perms = {Manifest.permission.RECORD_AUDIO};
        // Request code 200 answered with a grant keeps the screen open; the same request answered
        // with a denial finishes it.
        main.onRequestPermissionsResult(200, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(main.isFinishing());
        main.onRequestPermissionsResult(200, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
    }

    @Test
    public void recordThenStopWritesWaveform() throws Exception
    {
        // Quality 0 and mic mode 0 are expected to give 256000 bps, 44100 Hz, the camcorder source
        // and two channels.
        Screens.prefs().edit().putInt("prefquality", 0).putInt("prefmicmode", 0).commit();
        MainActivity main = Screens.launch().get();
        main.findViewById(R.id.btnmicrec).performClick();
        ShadowMediaRecorder rec = shadowOf((MediaRecorder) ReflectionHelpers.getField(main, "mRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        assertEquals(256000, rec.getAudioEncodingBitRate());
        assertEquals(44100, rec.getAudioSamplingRate());
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, rec.getAudioSource());
        assertEquals(2, rec.getAudioChannels());
        String name = Screens.prefs().getString("preflastfile", "");
        // The new file name must match REC_, eight digits, an underscore, six digits and .aac, and
        // the recorder writes straight into that file in the Recorder folder.
        assertTrue(name, name.matches("REC_\\d{8}_\\d{6}\\.aac"));
        assertEquals(new File(Screens.dir("Recorder"), name).toString(), rec.getOutputPath());
        assertFalse(main.findViewById(R.id.btnmicrec).isEnabled());

        // Three seconds of looper time move the counter to 0:00:03 and the time bar to 12.
        idle(3000);
        assertEquals("0:00:03", Screens.text(main, R.id.labelTimeCount));
        assertEquals(12, ((android.widget.ProgressBar) main.findViewById(R.id.timebar)).getProgress());

        // Stop releases the recorder and writes an 80-line waveform with every level from 0 to 85;
        // it then re-enables record and resets the counter.
        Screens.click(main, "Stop");
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        List<String> lines = Files.readAllLines(new File(Screens.dir("Wfd"), name.replace(".aac", ".wfd")).toPath());
        assertEquals(80, lines.size());
        for (String l : lines) assertTrue(l, Integer.parseInt(l) >= 0 && Integer.parseInt(l) <= 85);
        assertTrue(main.findViewById(R.id.btnmicrec).isEnabled());
        assertEquals("0:00:00", Screens.text(main, R.id.labelTimeCount));
    }

    @Test
    public void playPauseResumeSeekAndEnd() throws Exception
    {
        Screens.recording("REC_2.aac", 8000, 40);
        MainActivity main = Screens.launch().get();
        SeekBar seek = main.findViewById(R.id.timeSeekBar);

        // parado: la barra fija el punto de inicio
        seek.setProgress(40);
        // While stopped, progress 40 sets the start point to 0:00:04, and one second of play moves
        // the bar to 50, so one step of the bar is 100 ms.
        assertEquals("0:00:04", Screens.text(main, R.id.labelTimeCount));

        main.findViewById(R.id.btnmicplay).performClick();
        assertFalse(main.findViewById(R.id.btnmicplay).isEnabled());
        idle(1000);
        assertEquals("0:00:05", Screens.text(main, R.id.labelTimeCount));
        assertEquals(50, seek.getProgress());

        // Pause sets pauseOn and keeps the bar at 50 through two seconds; the second tap clears
        // pauseOn and resumes.
        main.findViewById(R.id.btnmicpause).performClick();
        assertTrue(main.pauseOn);
        idle(2000);
        assertEquals(50, seek.getProgress());

        main.findViewById(R.id.btnmicpause).performClick();
        assertFalse(main.pauseOn);
        idle(500);
        assertEquals("0:00:05", Screens.text(main, R.id.labelTimeCount));

        // reproduciendo: la barra busca en el reproductor
        ReflectionHelpers.callInstanceMethod(seek, "setProgressInternal",
                ClassParameter.from(int.class, 10), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        // The reflective setProgressInternal call passes fromUser as true, so it acts like a user
        // drag during playback; progress 10 seeks to 0:00:01.
        idle(250);
        assertEquals("0:00:01", Screens.text(main, R.id.labelTimeCount));

        // Running past the 8-second end releases the player, re-enables play and resets the bar to
        // 0.
        idle(8000);
        assertNull(ReflectionHelpers.getField(main, "mplayermic"));
        assertTrue(main.findViewById(R.id.btnmicplay).isEnabled());
        assertEquals(0, seek.getProgress());
    }

    @Test
    public void playWithoutRecordingWarns()
    {
        MainActivity main = Screens.launch().get();
        // With no recording, play shows the norecordmes dialog and creates no player.
        main.findViewById(R.id.btnmicplay).performClick();
        assertEquals(main.getString(R.string.norecordmes), dialogText());
        assertNull(ReflectionHelpers.getField(main, "mplayermic"));
    }

    @Test
    public void aboutShowsNameAndVersion()
    {
        MainActivity main = Screens.launch().get();
        Screens.click(main, "About");
        // The About dialog shows the app name and version.
        assertEquals("HiFi Recorder 1.5", dialogText());
    }

    @Test
    public void backAndLeavingStopPlaybackAndRecording() throws Exception
    {
        Screens.recording("REC_3.aac", 8000, 40);
        ActivityController<MainActivity> controller = Screens.launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.btnmicplay).performClick();
        // Pausing the activity during playback releases the player and re-enables play.
        controller.pause();
        assertNull(ReflectionHelpers.getField(main, "mplayermic"));
        assertTrue(main.findViewById(R.id.btnmicplay).isEnabled());
        controller.resume();

        main.findViewById(R.id.btnmicrec).performClick();
        idle(1000);
        // Back pressed while recording releases the recorder and still writes the waveform file
        // for the new recording's name.
        main.onBackPressed();
        assertNull(ReflectionHelpers.getField(main, "mRecorder"));
        assertTrue(new File(Screens.dir("Wfd"), Screens.prefs().getString("preflastfile", "").replace(".aac", ".wfd")).exists());
    }

    @Test
    public void screenButtonsOpenTheirScreensAndReloadOnReturn() throws Exception
    {
        MainActivity main = Screens.launch().get();
        ShadowActivity shadow = shadowOf(main);

        // Screens.opened taps the button and returns the intent started for result, which
        // receiveResult later hands back.
        Intent files = Screens.opened(main, "Files");
        assertEquals(act_file.class.getName(), files.getComponent().getClassName());
        Screens.recording("REC_4.aac", 3000, 20);
        // A recording written while the files screen is open appears after result -1 (RESULT_OK)
        // comes back, so the main screen reloads on return.
        shadow.receiveResult(files, -1, null);
        assertEquals("REC_4.aac", Screens.text(main, R.id.labelRecname));

        Intent options = Screens.opened(main, "File options");
        assertEquals(act_optionsFile.class.getName(), options.getComponent().getClassName());
        // Opening file options stores the current name under prefeditfile.
        assertEquals("REC_4.aac", Screens.prefs().getString("prefeditfile", ""));
        // The file is deleted and the current name set to the placeholder before the result
        // returns, so the reload shows the placeholder.
        new File(Screens.dir("Recorder"), "REC_4.aac").delete();
        Screens.prefs().edit().putString("preflastfile", "no records!").commit();
        shadow.receiveResult(options, -1, null);
        assertEquals("no records!", Screens.text(main, R.id.labelRecname));

        // sin grabacion, las opciones del archivo no se abren
        Screens.click(main, "File options");
        // No activity was started, so the tap on File options was ignored.
        assertNull(shadow.getNextStartedActivityForResult());

        assertEquals(act_options.class.getName(), Screens.opened(main, "Options").getComponent().getClassName());
    }
}
