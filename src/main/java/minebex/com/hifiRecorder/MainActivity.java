/*
 * Records microphone audio to AAC files, plays them back, and draws an 80-bar waveform of the
 * selected recording. While recording, a Runnable posted every 250 ms reads the amplitude into a
 * bounded, progressively thinned sample list. On stop, that list is resampled to 80 levels and
 * written as a companion .wfd text file with one integer per line. Loading a recording reads those
 * lines back into the same wf array that CursorAWF draws. The shared preferences file "general"
 * carries the last file name, quality and mic mode between this activity and its option screens.
 */
package minebex.com.hifiRecorder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity
{
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * Set from the grant result; when it ends up false the activity finishes.
     */
    private boolean permissionToRecordAccepted = false;
    private final String [] permissions = {Manifest.permission.RECORD_AUDIO};

    /**
     * mFileName is the full path of the current .aac file; wfdFilename is where saveWaveform
     * writes the levels of the recording in progress.
     */
    private String mFileName = null, wfdFilename = null;
    /**
     * wfdToload is the .wfd file that readLine reopens for every line it returns.
     */
    private File folder = null, wfdFolder = null,wfdToload = null;

    private MediaRecorder mRecorder = null;
    /**
     * Non-null only between startPlaying and stopPlaying, so the seek listener, pressstop, onPause
     * and onBackPressed use it as the "playing" test.
     */
    private MediaPlayer mplayermic = null;
    MediaPlayer mplayecheckfile = null;

    private TextView labelRecname, labelExtrainfo, labelDuration, labelStorage, labelTimeCount, labelTimeTot;
    private ProgressBar vumetro, timebar;
    private FrameLayout fLayWf;
    private ImageButton btnmicpause, btnmicplay, btnmicrec;
    private SeekBar timeSeekBar;
    private Handler handlerplay, handlerrec;
    private Runnable runnableplay, runnablerec;

    /**
     * selquality indexes the four quality labels and selmicmode the three mic modes in
     * showRecording; samplerate and bitrate are derived from selquality in updateoptions.
     */
    private int selquality = 1, selmicmode = 1, samplerate = 44100, bitrate = 96000, channels = 1;
    private static final int CODIGO_ACTIVIDAD_FILE = 1, CODIGO_ACTIVIDAD_OPTIONSFILE = 2, CODIGO_ACTIVIDAD_OPTIONS = 3;
    /**
     * Name of the current recording, or the literal "no records!" that loadfile stores when no
     * last file is saved.
     */
    private String selec;
    /**
     * tCount counts 250 ms recording ticks, so tCount / 4 is seconds; timePause is the playback
     * position in ms that startPlaying seeks to.
     */
    int tCount = 0, countCheckStorage = 0, durationMs = 0, timePause = 0;
    boolean pauseOn = false;
    /**
     * Holds at most 161 meter levels; it is halved whenever it fills, so it always spans the whole
     * recording.
     */
    ArrayList<Integer> vuSamples = new ArrayList<>(160);
    /**
     * Levels 0..85 for the 80 bars, shared by saveDatafile, loadWfdFile and CursorAWF.
     */
    int [] wf = new int[80];
    /**
     * stored is the sample count the spacing test uses; nLoop is the tick spacing between samples,
     * doubled at each thinning.
     */
    int stored = 0, nLoop = 0;
    Paint pincel1 = new Paint() ;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainlayout);

        labelRecname = findViewById(R.id.labelRecname);
        labelExtrainfo = findViewById(R.id.labelExtrainfo);
        labelDuration = findViewById(R.id.labelDuration);
        labelStorage = findViewById(R.id.labelStorage);
        labelTimeCount = findViewById(R.id.labelTimeCount);
        labelTimeTot = findViewById(R.id.labelTimeTot);

        btnmicpause = findViewById(R.id.btnmicpause);
        btnmicplay = findViewById(R.id.btnmicplay);
        btnmicrec = findViewById(R.id.btnmicrec);

        vumetro = findViewById(R.id.vumetro);
        timebar = findViewById(R.id.timebar);
        timeSeekBar = findViewById(R.id.timeSeekBar);

        fLayWf = findViewById(R.id.fLayWf);

        // fuentes labels:
        Typeface fontpl = Typeface.createFromAsset(getAssets(),"fonts/playbold.ttf");
        labelRecname.setTypeface(fontpl);
        labelRecname.setTextColor(0xffccee88);
        labelExtrainfo.setTypeface(fontpl);
        labelExtrainfo.setTextColor(0xffbdbdbd);
        labelDuration.setTypeface(fontpl);
        labelDuration.setTextColor(0xffbdbdbd);
        labelStorage.setTypeface(fontpl);
        labelStorage.setTextColor(0xff1c68be);

        // Permisos
        ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION );
        // The permission request does not block, so start runs before the user answers; a denial
        // later closes the activity.
        try{ start(); }catch (IOException e){ infoOk("Error: "+e); }

        // The seek bar has 80 steps, one per waveform bar, and a step is worth durationMs / 80 ms.
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(mplayermic != null && fromUser)
                {
                    // The division happens first, so the remainder is dropped: durationMs 10000
                    // gives 125 ms per step, and progress 40 seeks to 5000 ms.
                    mplayermic.seekTo(durationMs / 80 * progress);
                }
                else
                {
                    // Reached when the change is not from the user or nothing is playing,
                    // including the setProgress calls from the play loop and from setinicial. It
                    // stores the position for the next startPlaying: durationMs 95000 and progress
                    // 80 give 1187 * 80 = 94960 ms, shown as 0:01:34.
                    timePause = durationMs / 80 * progress;
                    seekBar.setProgress(progress);
                    int t = timePause / 1000, h = (t / 60) / 60, m = (t / 60) % 60, s = t % 60;
                    String tt = h + ":" + String.format(Locale.US, "%02d", m) + ":" + String.format(Locale.US, "%02d", s);
                    labelTimeCount.setText(tt);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case REQUEST_RECORD_AUDIO_PERMISSION:
                // Only one permission is requested, so only the first result is checked.
                permissionToRecordAccepted  = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
        }
        // This runs for any request code; with another code the flag keeps its earlier value.
        if (!permissionToRecordAccepted ) finish();

    }

    private void start() throws IOException
    {
        // Both folders sit one level under the app's external files directory, so a single mkdir
        // is enough.
        folder = new File(getExternalFilesDir(null) + "/Recorder") ;
        if (!folder.exists())  folder.mkdir();

        wfdFolder = new File(getExternalFilesDir(null) + "/Wfd") ;
        if (!wfdFolder.exists())  wfdFolder.mkdir();

        // updateoptions must set bitrate before its updateFreespace call, and loadfile needs
        // folder, which is set above.
        setinicial();
        updateoptions();
        loadfile();

    }

    public void file(View view) { startActivityForResult(new Intent(this, act_file.class), CODIGO_ACTIVIDAD_FILE); }

    public void showoptionsFile(View view)
    {
        // The selected name is handed to the options-file screen through "prefeditfile"; nothing
        // opens when there is no recording.
        if(!selec.equals("no records!"))
        {
            SharedPreferences datos =  getSharedPreferences("general", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = datos.edit();
            editor.putString("prefeditfile", selec);
            editor.apply();
            startActivityForResult(new Intent(this, act_optionsFile.class),CODIGO_ACTIVIDAD_OPTIONSFILE);
        }
    }

    @Override
    public void onActivityResult(int codigo, int resultado, Intent datos)
    {
        super.onActivityResult(codigo, resultado, datos);
        if(codigo == CODIGO_ACTIVIDAD_FILE || codigo == CODIGO_ACTIVIDAD_OPTIONSFILE)
        {
            // The file screens may change "preflastfile", so the selection is reloaded before the
            // controls are reset.
            loadfile();
            setinicial();
        }
        else if(codigo == CODIGO_ACTIVIDAD_OPTIONS) updateoptions();
    }

    /**
     * Switches the UI to playback mode and loads the recording named in "preflastfile". A playable
     * file gets the .wfd with the same base name, or a zeroed waveform when there is none.
     */
    void loadfile()
    {
        SharedPreferences datos = getSharedPreferences("general", Context.MODE_PRIVATE);
        selec = datos.getString("preflastfile", "no records!");

        timebar.setVisibility(View.GONE);
        vumetro.setVisibility(View.GONE);
        fLayWf.setVisibility(View.VISIBLE);
        timeSeekBar.setVisibility(View.VISIBLE);

        if(selec.equals("no records!"))
        {
            labelRecname.setText("no records!");
            labelExtrainfo.setText("");
            labelDuration.setText("");
            timeSeekBar.setEnabled(false);
            for(int n = 0;n < 80; n++ ) wf[n] = 0;
            updateCursor();
        }
        else
        {
            mFileName = folder.toString() + "/" + selec;
            if(checkfile())
            {
                labelRecname.setText(selec);
                timeSeekBar.setEnabled(true);
                // Every ".aac" in the name is replaced, so "REC_x.aac" maps to "REC_x.wfd", the
                // name prerec gives its waveform file.
                String ssfd = selec.replace(".aac", ".wfd");
                wfdToload = new File(getExternalFilesDir(null) + "/Wfd/" + ssfd);
                if(wfdToload.exists())
                {
                    loadWfdFile();
                }
                else
                {
                    infoOk(getString(R.string.nowaveform));
                    for(int n = 0;n < 80; n++ ) wf[n] = 0;
                    updateCursor();
                }
            }
            else labelRecname.setText(selec.concat(getString(R.string.novalid)));
        }
    }

    /**
     * Returns true only when the metadata reports audio "yes". As side effects it sets durationMs
     * and fills the date, duration and free-space labels.
     */
    private boolean checkfile()
    {
        if(mplayecheckfile != null)
        {
            mplayecheckfile.reset();
            mplayecheckfile.release();
            mplayecheckfile = null;
        }
        mplayecheckfile = new MediaPlayer();

        Uri uri = Uri.parse(mFileName);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        boolean status = false;

        try
        {
            mmr.setDataSource(getApplication(), uri);
            String hasAudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);

            // date & time
            File datafile = new File(mFileName);
            if(datafile.exists())
            {
                Date dat = new Date(datafile.lastModified());
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault());
                String datastamp = sdf.format(dat);
                labelExtrainfo.setText(datastamp);
                //durationMillis
                durationMs = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                int s = durationMs / 1000;
                // Formats h:mm:ss with unpadded hours: 3725000 ms gives s = 3725 and "1:02:05".
                String sTot = (s / 60) / 60 + ":" + String.format(Locale.US, "%02d", ((s / 60) % 60))+ ":" + String.format(Locale.US, "%02d", (s % 60));
                labelDuration.setText(getString(R.string.showduration).concat(" ").concat(sTot));
                labelTimeTot.setText(sTot); // time bar
                updateFreespace();
                status = hasAudio.equals("yes");
            }
        }
        catch (Exception e)
        {
            infoOk(getString(R.string.novalid));
        }
        finally
        {
            if(mplayecheckfile != null)
            {
                mplayecheckfile.reset();
                mplayecheckfile.release();
                mplayecheckfile = null;
            }
        }
        return status;
    }

    /**
     * Reads the first 80 lines. A value outside 0..85 becomes 0. If the file is short, readLine
     * returns null and parseInt throws, so the error is shown, later bars keep old values and no
     * redraw happens.
     */
    private void loadWfdFile()
    {
        try
        {
            for(int n = 0; n < 80; n++ )
            {
                int data = Integer.parseInt(readLine(n));
                // valid range 0..85
                if(data < 86 && data > -1) wf[n] = data;
                else wf[n] = 0;
            }
            updateCursor();
        }
        catch (Exception e)
        {
            infoOk("Error: " + e);
        }
    }

    /**
     * Opens the file again on every call and scans to the zero-based line; returns null when the
     * file has fewer lines or reading fails.
     */
    String readLine(int number) throws IOException
    {
        try(FileInputStream fis = new FileInputStream(wfdToload))
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line = null;
            int n = 0;

            while( (line = reader.readLine())!= null)
            {
                if(n++ == number) return line;
            }
        }
        catch (IOException e)
        {
            infoOk("Error: " + e);
        }

        return null;
    }

    private void updateFreespace()     // rough estimate of approximate record time
    {
        // av is in KiB; bitrate / 8 / 1000 is KB per second, and times 60 gives KB per minute, so
        // msrec holds minutes.
        long av = Environment.getExternalStorageDirectory().getFreeSpace()/1024;
        long msrec = av / (((bitrate / 8) / 1000) * 60);
        // For bitrate 96000 the divisor is 12 * 60 = 720; with 7,200,000 KiB free that gives 10000
        // minutes, shown as "6d 22h 40min".
        String sAv = msrec / 24 / 60 + "d " + (msrec / 60) % 24 + "h " + msrec % 60 + "min";
        labelStorage.setText(sAv.concat("\n").concat(String.valueOf(av / 1024)).concat(" MB ").concat(getString(R.string.availablestorage)));
    }

    public void pressmic(View view)
    {
        PackageManager manager = this.getPackageManager();
        String vname = "";
        try
        {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            vname = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A fallback version string is used when the package lookup fails.
            vname = "1.5";
            infoOk("Error: " + e);
        }
        infoOk(getString(R.string.app_name) + " " + vname);
    }

    public void pressrec(View view)
    {
        // Free space in MiB: below 40 nothing is recorded, 40..79 warns and still records, and 80
        // or more records directly.
        long av = Environment.getExternalStorageDirectory().getFreeSpace()/1024/1024;
        if (av < 80)
        {
            if(av < 40)  infoOk(getString(R.string.nospace));
            else
            {
                infoOk(getString(R.string.lowspace));
                prerec();
            }
        }
        else  prerec();

    }

    private void prerec()
    {
        // start rec.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US).format(new Date());
        String fname = "REC_" + timeStamp + ".aac";
        String sfd = "REC_" + timeStamp + ".wfd";
        labelRecname.setText(fname);
        labelRecname.setTextColor(0xffee3840);

        SharedPreferences datos = getSharedPreferences("general", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = datos.edit();
        // Saved as the last file, so the loadfile after stopping selects this recording.
        editor.putString("preflastfile", fname);
        editor.apply();

        mFileName = folder.toString() + "/" + fname;
        // The .wfd shares the timestamp so loadfile's ".aac" to ".wfd" replacement finds it.
        wfdFilename = wfdFolder.toString() + "/" + sfd;

        startRecording();

    }

    private void startRecording()
    {
        // para evitar que se apague el display durante la grabacion:
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // An active session is ended first, so only one player or recorder exists.
        if (mplayermic != null) stopPlaying();
        if (mRecorder != null) stopRecording();

        mRecorder = new MediaRecorder();

        // Mode 0 records stereo from the camcorder source, mode 1 mono from the default source,
        // and any other value mono from the voice-communication source.
        if(selmicmode == 0)
        {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setAudioChannels(2);
        }
        else if(selmicmode == 1)
        {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mRecorder.setAudioChannels(1);
        }
        else
        {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            mRecorder.setAudioChannels(1);
        }

        // MediaRecorder needs the source set before the output format and the encoder, and all of
        // them before prepare.
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setMaxDuration(0); // limited by storage
        mRecorder.setAudioEncodingBitRate(bitrate);
        mRecorder.setAudioSamplingRate(samplerate);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try
        {
            mRecorder.prepare();
            mRecorder.start();
        }
        catch (IOException e)
        {
            infoOk("Error: " + e);
            // On failure the recorder is dropped and keep-screen-on cleared; buttons stay enabled
            // and no polling starts.
            mRecorder.release();
            mRecorder = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }

        vumetro.setProgress(0);
        // With record and play disabled, only the stop or back controls end the session.
        btnmicrec.setEnabled(false);
        btnmicplay.setEnabled(false);
        btnmicrec.setImageResource(R.drawable.btnrecon);

        // show data rec.
        showRecording();
    }

    private void showRecording()
    {
        timebar.setVisibility(View.VISIBLE);
        vumetro.setVisibility(View.VISIBLE);
        fLayWf.setVisibility(View.GONE);
        timeSeekBar.setVisibility(View.GONE);

        vuSamples.clear();
        tCount = 0;
        stored = 0;
        nLoop = 1;
        countCheckStorage = 0;
        // The bar counts 250 ms ticks, so 240 is one minute; the range widens as the recording
        // passes each limit.
        timebar.setMax(240);  // 1 min
        labelTimeCount.setText("0:00:00");
        labelTimeTot.setText("0:01:00");

        // selquality must be 0..3 and selmicmode 0..2 to index these arrays.
        String[] recquality = {getString(R.string.quality1), getString(R.string.quality2), getString(R.string.quality3), getString(R.string.quality4)}, micmode = {getString(R.string.micmode1), getString(R.string.micmode2), getString(R.string.micmode3)};
        labelExtrainfo.setText(getString(R.string.showaudioquality).concat(" ").concat(recquality[selquality]).concat(" ").concat(micmode[selmicmode]));

        // Vu meter y aac samples for wfd
        handlerrec = new Handler();
        runnablerec = new Runnable()
        {
            @Override
            public void run()
            {
                // getMaxAmplitude returns the peak since the previous call, that is, the peak of
                // the last tick.
                int maxa = mRecorder.getMaxAmplitude();
                if(maxa > 31700) maxa = 31700; // protection
                if(maxa < 50) maxa = 50; // protection

                // Maps the clamped peak to about 1..85: 50 gives (int)(1.708 * 30) - 50 = 1, and
                // 31700 gives (int)(4.501 * 30) - 50 = 85, the range loadWfdFile accepts.
                int nVu =  (int)(Math.log10(maxa + 1) * 30) - 50; // 0db = 0 linear

                vumetro.setProgress(nVu);

                // para wfd:
                if(tCount > 1)
                {
                    if(tCount >= stored * nLoop)
                    {
                        // Indices 0..160 fill first; a full list triggers the thinning on the next
                        // qualifying tick instead of an add.
                        if(stored < 161)
                        {
                            vuSamples.add(nVu);
                            stored++;
                        }
                        else
                        {
                            stored = 80; // setamos el semipunto (80/160)
                            nLoop *= 2;
                            // nz is an int, so remove(int) deletes by index. Deleting 160, 158, …
                            // 2 removes 80 entries and leaves 81. With stored at 80 and nLoop
                            // doubled, new samples come every second tick once tCount catches up.
                            for(int nz = 160; nz > 0; nz -= 2) vuSamples.remove(nz);
                        }
                    }
                }

                // cada 1/4 de seg :
                tCount++; countCheckStorage++;
                timebar.setProgress(tCount);
                int t = tCount / 4, h = (t / 60) / 60, m = (t / 60) % 60, s = t % 60;
                String tt = h + ":" + String.format(Locale.US, "%02d", m) + ":" + String.format(Locale.US, "%02d", s);
                labelTimeCount.setText(tt);
                labelDuration.setText(getString(R.string.showrecording).concat(" ").concat(tt));

                // Each limit widens the bar one tick after the previous maximum is passed: to 10
                // minutes, 1 hour, then 24 hours.
                if(tCount == 241)
                {
                    timebar.setMax(2400);  // 10min
                    labelTimeTot.setText("0:10:00");
                }
                else if(tCount == 2401)
                {
                    timebar.setMax(14400);  // 1hour
                    labelTimeTot.setText("1:00:00");
                }
                else if(tCount== 14401)
                {
                    timebar.setMax(345600);// 24hour - full
                    labelTimeTot.setText("24:00:00");
                }

                // chequeo storage libre cada 10min aprox.
                if(countCheckStorage >= 2400)
                {
                    countCheckStorage = 0;
                    if(folder.getFreeSpace()/1024/1024 < 40)
                    {
                        infoOk(getString(R.string.nospace));
                        stopRecording();
                        setinicial();
                        loadfile();
                        return;
                    }
                }

                // The loop reposts itself, so pressstop and onBackPressed remove it before
                // stopRecording nulls mRecorder, which it reads.
                handlerrec.postDelayed(this, 250);// cada 1/4 seg
            }
        };

        handlerrec.post(runnablerec);
    }

    private void stopRecording()
    {
        // stop throws when no valid audio has been captured yet; the recorder is still released
        // and a waveform still written.
        try{ mRecorder.stop(); }catch (RuntimeException e){ infoOk("Error: " + e); } // sin datos validos todavia
        mRecorder.release();
        mRecorder = null;
        saveWaveform();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void saveWaveform()
    {
        // level
        for(int n = 0; n < 80; n++) wf[n] = 0;

        if(!vuSamples.isEmpty())
        {
            // The step is fixed-point times 1000, so every index stays below the size. With 161
            // samples the step is 2012 and bar 79 reads index 158; with 10 samples the step is
            // 125, so bars 0..7 all read index 0.
            int step = (vuSamples.size() * 1000) / 80;
            for(int n = 0; n < 80; n++)
            {
                int c = step * n / 1000;
                wf[n] = vuSamples.get(c);
            }
        }

        saveDatafile();
    }

    private void saveDatafile()
    {
        //int[] wf        escribimos cada valor entero en una linea..

        try
        {
            // Writes the 80 levels one per line, the layout loadWfdFile and readLine expect.
            FileWriter writer = new FileWriter( wfdFilename );
            for(int n = 0; n < 80; n++ )
            {
                writer.append(String.valueOf(wf[n]));
                writer.append("\n"); // nueva linea
            }
            writer.flush();
            writer.close();
        }
        catch (IOException e)
        {
            infoOk("Error: " + e);
        }
    }

    private void updateCursor()
    {
        // Each call stacks another view on fLayWf; the newest draws on top and fills its
        // background, so the current wf is what shows.
        CursorAWF mv = new CursorAWF(this);
        fLayWf.addView(mv);
    }

    public void pressplay(View view)
    {
        if(selec.equals("") || selec.equals("no records!")) infoOk(getString(R.string.norecordmes));
        else startPlaying();
    }

    private void startPlaying()
    {
        // A new player is created on every start or resume; a pause releases the old one in
        // stopPlaying.
        mplayermic = new MediaPlayer();
        try
        {
            Uri uri = Uri.parse(mFileName);
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(getApplication(), uri);
            mplayermic.setDataSource(mFileName);
            mplayermic.prepare();
            mplayermic.start();
        }
        catch (IOException e)
        {
            infoOk("Error: " + e);
        }

        // Resuming from pause clears the pause state and icon.
        if(pauseOn)
        {
            pauseOn = false;
            btnmicpause.setImageResource(R.drawable.btnpauseoff);
        }

        // timePause comes from pressPause or the seek listener; setinicial's setProgress(0) passes
        // through that listener and sets it to 0 when the progress changes.
        mplayermic.seekTo(timePause);
        btnmicrec.setEnabled(false);
        btnmicplay.setEnabled(false);
        btnmicplay.setImageResource(R.drawable.btnplayon);

        // time bar:
        showPlay();
    }

    private void showPlay()
    {
        handlerplay = new Handler();
        runnableplay = new Runnable()
        {
            @Override
            public void run()
            {
                int cp = mplayermic.getCurrentPosition();
                // Maps the position to the 80 steps: cp 30000 of durationMs 120000 gives 20.
                if(durationMs > 0) timeSeekBar.setProgress(cp * 80 / durationMs);
                int t = cp / 1000, h = (t / 60) / 60, m = (t / 60) % 60, s = t % 60;
                String tt = h + ":" + String.format(Locale.US, "%02d", m) + ":" + String.format(Locale.US, "%02d", s);
                labelTimeCount.setText(tt); // change timebar:

                // Polling continues while more than 260 ms remain. For durationMs 10000 it stops
                // once cp reaches 9740, and files shorter than 550 ms stop on the first tick.
                if(cp < (durationMs - 260) && durationMs >= 550)
                {
                    handlerplay.postDelayed(this, 250);
                }
                else
                {
                    if(mplayermic != null)
                    {
                        stopPlaying();
                        setinicial();
                    }
                }
            }
        };
        handlerplay.post(runnableplay);
    }

    public void pressstop(View view)
    {
        if(mplayermic != null)
        {
            // The callback is removed before release because the runnable reads mplayermic.
            handlerplay.removeCallbacks(runnableplay);
            stopPlaying();
        }
        if(mRecorder != null)
        {
            handlerrec.removeCallbacks(runnablerec);
            stopRecording();
            // Reloading selects the new recording and shows the waveform just written.
            loadfile();
        }
        setinicial();
    }

    private void setinicial()
    {
        // Besides the display, this reset goes through the seek listener and can zero timePause.
        timeSeekBar.setProgress(0);
        vumetro.setProgress(0);
        timebar.setProgress(0);
        labelTimeCount.setText("0:00:00");
        btnmicrec.setEnabled(true);
        btnmicplay.setEnabled(true);
        btnmicplay.setImageResource(R.drawable.btnplayoff);
        btnmicrec.setImageResource(R.drawable.btnrecoff);
        labelRecname.setTextColor(0xffccee88);
        pauseOn = false;
        btnmicpause.setImageResource(R.drawable.btnpauseoff);
    }

    /**
     * Callers must remove runnableplay first, since it dereferences the field this nulls.
     */
    private void stopPlaying()
    {
        mplayermic.release();
        mplayermic = null;
    }
    /**
     * Pausing releases the player and remembers the position; resuming builds a new player in
     * startPlaying that seeks back to it.
     */
    public void pressPause(View view)
    {
        if(pauseOn) startPlaying();
        else
        {
            if (mplayermic != null)
            {
                timePause = mplayermic.getCurrentPosition();
                handlerplay.removeCallbacks(runnableplay);
                stopPlaying();

                vumetro.setProgress(0);
                btnmicrec.setEnabled(true);
                btnmicplay.setEnabled(true);
                btnmicplay.setImageResource(R.drawable.btnplayoff);
                btnmicrec.setImageResource(R.drawable.btnrecoff);
                // durationMs comes from the last checkfile; the result is the matching step of the
                // 80-step seek bar.
                timeSeekBar.setProgress(timePause * 80 / durationMs);

                pauseOn = true;
                btnmicpause.setImageResource(R.drawable.btnpauseon);
                // Record stays disabled while paused, but play remains enabled and resumes from
                // timePause.
                btnmicrec.setEnabled(false);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        //releasing the mediaplayer
        if (mplayermic != null)
        {
            mplayermic.release();
            mplayermic = null;
        }
    }

    public void gotoOpt(View view)
    {
        startActivityForResult(new Intent(this, act_options.class),CODIGO_ACTIVIDAD_OPTIONS);
    }

    /**
     * Reads quality and mic mode. Qualities 0..3 pick the sample rate and bitrate, and any other
     * stored value keeps the previous ones.
     */
    private void updateoptions()
    {
        SharedPreferences datos =  getSharedPreferences("general", Context.MODE_PRIVATE);

        selquality = datos.getInt("prefquality", 1);
        selmicmode = datos.getInt("prefmicmode", 1);

        if(selquality == 0){ samplerate = 44100; bitrate = 256000; }
        if(selquality == 1){ samplerate = 44100; bitrate = 192000; }
        if(selquality == 2){ samplerate = 44100; bitrate = 96000; }
        if(selquality == 3){ samplerate = 8000; bitrate = 12200; }

        // Runs after bitrate is set so the recording-time estimate uses the new rate.
        updateFreespace();

        // Re-creates the recording folder if it was removed since start.
        folder = new File(folder.toString()) ;
        if (!folder.exists())  folder.mkdir();

    }

    /**
     * Draws wf as 80 vertical bars centred on the middle line of the view.
     */
    class CursorAWF extends View
    {
        public CursorAWF(Context context) { super(context); }

        @Override
        protected void onDraw(Canvas canvas)
        {
            int ancho = getWidth();        //  ancho disponible
            int alto = getHeight();        //  alto disponible
            // For width 1080 the spacing is 13, the side margin (1080 - 1040) / 2 = 20, and the
            // bar width 4.
            int e = ancho / 80;           // separacion entre barras en este caso (80 el definido)
            int def = (ancho - (e * 80)) / 2;   // ancho libre a cada lado del espacio r
            int yb = alto / 2;            // parte del display fijada en 0
            int wid = e / 3;              // ancho de barras

            pincel1.setColor(0xffccee88);
            pincel1.setStrokeWidth(wid);

            canvas.drawColor(0xff131418);

            for(int n = 0; n < 80; n++)
            {
                int level = wf[n]; // de 0 a 85
                // Half-height scales by alto / 250, so level 85 on a 500 px view spans 170 px each
                // way, about 68% of the height.
                int y3 = level * alto / 250;
                float x = n * e + def;
                canvas.drawLine(x, yb - y3, x, yb + y3, pincel1);
            }
        }
    }

    /**
     * Shows the message in a dialog built from a custom layout; its own OK button dismisses it.
     */
    private void infoOk(String infoTextOK)
    {
        LayoutInflater li = LayoutInflater.from(this);
        View view = li.inflate(R.layout.toastlayok, null);
        TextView mtoast = view.findViewById(R.id.toasttext);
        Button mtoastOk = view.findViewById(R.id.btn_ok_toast);
        mtoast.setText(infoTextOK);
        AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
        final AlertDialog infoOK = infoDialog.create();
        infoOK.setView(view);
        mtoastOk.setOnClickListener(view1 -> infoOK.dismiss());
        infoOK.show();
    }

    // si se pierde el foco mientras esta habilitada la reproducción
    @Override
    public void onPause()
    {
        super.onPause();
        // Only playback is stopped here; a recording keeps running while the activity is in the
        // background.
        if(mplayermic != null)
        {
            handlerplay.removeCallbacks(runnableplay);
            stopPlaying();
            setinicial();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        // Ending both sessions before leaving lets a recording's waveform file be written.
        if(mplayermic != null)
        {
            handlerplay.removeCallbacks(runnableplay);
            stopPlaying();
            setinicial();
        }
        if(mRecorder != null)
        {
            handlerrec.removeCallbacks(runnablerec);
            stopRecording();
            setinicial();
        }

        super.onBackPressed();
    }
}
