/*
 * Stand-in for the phone's user and its GPS receiver, a device that this host lacks: starts
 * MainActivity on the Robolectric host, answers the permission dialog, and delivers the fixes and
 * satellite statuses of an input file through the LocationManager, printing the screen after each.
 * Run: mvn -q test -Dtest=GpsEmpfaenger -Deingabe=stubs/eingabe.txt
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.fennerel.gps_data.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsEmpfaenger {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Anfrage: "
                + String.join(", ", shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions));
        // The user allows it in the dialog; the app registers its listeners only when created again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.recreate();
        ShadowLocationManager empfaenger = shadowOf((LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));

        List<String> zeilen = new ArrayList<>(Files.readAllLines(Paths.get(System.getProperty("eingabe"))));
        zeilen.add("");
        GnssStatus.Builder status = null;
        for (String zeile : zeilen) {
            String[] w = zeile.trim().split("\\s+");
            if (w[0].equals("sat")) {
                if (status == null) {
                    status = new GnssStatus.Builder();
                }
                // Every satellite gets ephemeris, almanac, used-in-fix and carrier-frequency flags
                // set to true, whatever the input, and no baseband CN0. A real receiver reports
                // these per satellite.
                status.addSatellite(Integer.parseInt(w[2]), Integer.parseInt(w[1]), wert(w, 3), wert(w, 4),
                        wert(w, 5), true, true, true, true, wert(w, 6), false, 0f);
                continue;
            }
            if (status != null) {
                empfaenger.simulateGnssStatus(status.build());
                status = null;
                zeige(controller.get(), "Status");
            }
            if (w[0].equals("fix")) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(w[1]));
                fix.setLongitude(Double.parseDouble(w[2]));
                // The fix time comes from the host's wall clock when the line is read, not from
                // satellite time as on a real receiver.
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                Float x;
                if ((x = wert(w, 3)) != null) fix.setAltitude(x);
                if ((x = wert(w, 4)) != null) fix.setSpeed(x);
                if ((x = wert(w, 5)) != null) fix.setAccuracy(x);
                if ((x = wert(w, 6)) != null) fix.setBearing(x);
                if ((x = wert(w, 7)) != null) fix.setVerticalAccuracyMeters(x);
                if ((x = wert(w, 8)) != null) fix.setSpeedAccuracyMetersPerSecond(x);
                if ((x = wert(w, 9)) != null) fix.setBearingAccuracyDegrees(x);
                empfaenger.simulateLocation(fix);
                zeige(controller.get(), "Fix");
            }
        }

        View fenster = controller.get().getWindow().getDecorView();
        Bitmap bild = Bitmap.createBitmap(fenster.getWidth(), fenster.getHeight(), Bitmap.Config.ARGB_8888);
        fenster.draw(new Canvas(bild));
        File datei = new File("target/gps_daten.png");
        try (FileOutputStream aus = new FileOutputStream(datei)) {
            bild.compress(Bitmap.CompressFormat.PNG, 100, aus);
        }
        System.out.println("Bild: " + datei.getAbsolutePath());
        controller.destroy();
    }

    private static Float wert(String[] w, int i) {
        return i < w.length && !w[i].equals("-") ? Float.valueOf(w[i]) : null;
    }

    private static void zeige(MainActivity activity, String was) {
        ShadowLooper.idleMainLooper();
        System.out.println("--- " + was);
        zeige(activity.findViewById(android.R.id.content));
    }

    private static void zeige(View view) {
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                ViewGroup reihe = (ViewGroup) adapter.getView(i, null, (ListView) view);
                StringBuilder text = new StringBuilder("  ");
                for (int k = 0; k < reihe.getChildCount(); k++) {
                    text.append(((TextView) reihe.getChildAt(k)).getText()).append("  ");
                }
                System.out.println(text);
            }
        } else if (view instanceof TextView) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                zeige(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
