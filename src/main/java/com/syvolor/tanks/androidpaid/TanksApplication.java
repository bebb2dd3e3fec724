/*
 * Starts ACRA crash reporting when the app process creates its Application, sending reports
 * silently to the configured form URI.
 */
package com.syvolor.tanks.androidpaid;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;

@org.acra.annotation.ReportsCrashes(
		formKey = "",
		formUri = "http://crashreports.example/TankRecon/submit_crash.php",
		mode = ReportingInteractionMode.SILENT)

public class TanksApplication extends Application {
	  @Override
	  public void onCreate() {
	      // ACRA is initialized before super.onCreate(), so its crash handler is set up before the
	      // base Application setup runs.
	      ACRA.init(this);
	      super.onCreate();
	   }
}
