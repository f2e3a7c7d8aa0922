/*
 * Stand-in for the Android support library's AppCompatActivity, which no registry here serves.
 * The apps use only what a plain Activity gives.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
