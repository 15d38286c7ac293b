/*
 * Stand-in for AppCompatActivity of com.android.support:appcompat-v7:28.0.0.
 * The real class can't load here: the classes it extends need android.arch.lifecycle 1.1.1,
 * which no registry serves. MainActivity calls only Activity's members, so this is a plain Activity.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * No Theme.AppCompat check or support action bar, unlike appcompat's class.
 */
public class AppCompatActivity extends Activity {
}
