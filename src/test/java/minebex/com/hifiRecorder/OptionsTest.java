/*
 * Robolectric tests of the options screen and the screens it leads to. openOptions launches the
 * main screen, taps Options and builds act_options from the captured intent. It keeps main and
 * request in fields, so a test can hand the options result back to that same main screen. Choices
 * are checked in the general shared preferences under prefquality and prefmicmode and, after
 * acceptance, in the settings of the next MediaRecorder.
 */
package minebex.com.hifiRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest
{
    /**
     * Set by openOptions; each later call to openOptions replaces both fields.
     */
    private MainActivity main;
    private Intent request;

    private act_options openOptions()
    {
        main = Screens.launch().get();
        request = Screens.opened(main, "Options");
        return Robolectric.buildActivity(act_options.class, request).setup().get();
    }

    @Test
    public void acceptSavesChoiceAndNextRecordingUsesIt()
    {
        // Seeded quality 2 and mode 0 must appear as the spinners' initial selections.
        Screens.prefs().edit().putInt("prefquality", 2).putInt("prefmicmode", 0).commit();
        act_options opt = openOptions();
        Spinner quality = opt.findViewById(R.id.spinner_quality), mode = opt.findViewById(R.id.spinner_mode);
        assertEquals(2, quality.getSelectedItemPosition());
        assertEquals(0, mode.getSelectedItemPosition());

        quality.setSelection(3);
        mode.setSelection(2);
        // Accept stores the spinner positions and returns RESULT_OK.
        opt.findViewById(R.id.btn_aceptar).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(opt).getResultCode());
        assertEquals(3, Screens.prefs().getInt("prefquality", -1));
        assertEquals(2, Screens.prefs().getInt("prefmicmode", -1));

        // The result goes back to the main screen before recording, so the new recorder uses the
        // saved choice: quality 3 and mode 2 give 12200 bps, 8000 Hz, the voice-communication
        // source and one channel.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        main.findViewById(R.id.btnmicrec).performClick();
        ShadowMediaRecorder rec = shadowOf((MediaRecorder) ReflectionHelpers.getField(main, "mRecorder"));
        assertEquals(12200, rec.getAudioEncodingBitRate());
        assertEquals(8000, rec.getAudioSamplingRate());
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rec.getAudioSource());
        assertEquals(1, rec.getAudioChannels());
    }

    @Test
    public void cancelLeavesChoiceUnchanged()
    {
        act_options opt = openOptions();
        ((Spinner) opt.findViewById(R.id.spinner_quality)).setSelection(0);
        // Cancel after a change leaves prefquality unset, so reading it falls back to the default
        // -1.
        opt.findViewById(R.id.btn_cancel).performClick();
        assertTrue(opt.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(opt).getResultCode());
        assertEquals(-1, Screens.prefs().getInt("prefquality", -1));
    }

    @Test
    public void helpOpensAndCloses()
    {
        act_options opt = openOptions();
        // Help starts the help screen, and that screen's Close button finishes it.
        Screens.click(opt, "Help");
        Intent intent = shadowOf(opt).getNextStartedActivity();
        assertEquals(help.class.getName(), intent.getComponent().getClassName());
        help h = Robolectric.buildActivity(help.class, intent).setup().get();
        Screens.click(h, "Close");
        assertTrue(h.isFinishing());
    }

    @Test
    public void rateOpensStoreOrWebAndMoreAppsItsLink()
    {
        act_options opt = openOptions();
        Screens.click(opt, "Rate");
        // By default, Rate opens the store app's details URI for this package.
        assertEquals(Uri.parse("market://details?id=minebex.com.hifiRecorder"), shadowOf(opt).getNextStartedActivity().getData());

        // sin tienda: solo el navegador atiende
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=minebex.com.hifiRecorder");
        // A browser is registered only for the web URI and checkActivities is turned on, so the
        // store intent cannot resolve and Rate must fall back to the web page.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        opt = openOptions();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Screens.click(opt, "Rate");
        assertEquals(web, shadowOf(opt).getNextStartedActivity().getData());

        // checkActivities is turned off again, so More apps can start its ACTION_VIEW intent to
        // the developer page without a registered handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        opt = openOptions();
        Screens.click(opt, "More apps");
        Intent more = shadowOf(opt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleDeveloper", more.getDataString());
    }
}
