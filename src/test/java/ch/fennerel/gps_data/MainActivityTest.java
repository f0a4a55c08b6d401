/*
 * Robolectric tests that run MainActivity on the JVM. The helpers start it with or without the
 * fine-location permission, inject fixes and GNSS statuses through the shadow LocationManager, and
 * read back the text fields. Each injected event is followed by idling the main looper, so that
 * work posted to the main thread has run before the assertions. The tests check the permission
 * request, the formatting of the fix fields with and without optional values, the satellite list,
 * and that nothing changes after destroy.
 */
package ch.fennerel.gps_data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The grant must happen before setup() takes the activity through create, start and resume.
     * The second test shows that without it the activity asks for the permission instead of
     * showing fixes.
     */
    private ActivityController<MainActivity> start(boolean erlaubt) {
        if (erlaubt) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private LocationManager empfaenger() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * simulateLocation hands the fix to the listeners registered on the shadow manager. Idling the
     * main looper afterwards runs any work they post, so the text fields are current when the
     * caller asserts.
     */
    private void sende(Location fix) {
        shadowOf(empfaenger()).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only latitude, longitude and the elapsed-realtime stamp are set, so every other field keeps
     * Location's defaults. The second half of fixFuelltFelder relies on this.
     */
    private Location fix(double breite, double laenge) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(breite);
        fix.setLongitude(laenge);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startMitRechtZeigtToastUndFix() {
        MainActivity activity = start(true).get();
        // The toast is shown during setup, so it is already the latest toast when the check runs.
        assertEquals(activity.getString(R.string.lbl_start_neu), ShadowToast.getTextOfLatestToast());
        sende(fix(47.5, 8.25));
        // Latitude is shown with six decimals: 47.5 becomes "47.500000".
        assertEquals("47.500000", text(activity, R.id.edt_breit));
    }

    @Test
    public void startOhneRechtFragtNachUndRegistriertNichts() {
        ActivityController<MainActivity> controller = start(false);
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest anfrage = shadowOf(activity).getLastRequestedPermission();
        // Without the permission the activity asks for exactly the fine-location permission under
        // its MULTIPLE_PERMISSIONS code. Having registered no listener, it leaves the latitude
        // field empty when a fix arrives.
        assertEquals(MainActivity.MULTIPLE_PERMISSIONS, anfrage.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, anfrage.requestedPermissions);
        sende(fix(47.5, 8.25));
        assertEquals("", text(activity, R.id.edt_breit));
        controller.destroy();
    }

    @Test
    public void fixFuelltFelder() {
        MainActivity activity = start(true).get();
        // The value -8.5 checks that the sign is kept, and 47.1234564 checks that the seventh
        // decimal is rounded away to 47.123456.
        Location fix = fix(47.1234564, -8.5);
        fix.setAccuracy(4.5f);
        fix.setAltitude(512.5);
        fix.setSpeed(10f);
        fix.setSpeedAccuracyMetersPerSecond(0.5f);
        fix.setVerticalAccuracyMeters(2.5f);
        fix.setBearing(90.5f);
        fix.setBearingAccuracyDegrees(1.5f);
        fix.setTime(1700000000123L);
        sende(fix);
        assertEquals("47.123456", text(activity, R.id.edt_breit));
        assertEquals("-8.500000", text(activity, R.id.edt_lang));
        assertEquals("\u00B1 4.5 M", text(activity, R.id.edt_posgenau));
        assertEquals("512.5 M", text(activity, R.id.edt_hoch));
        assertEquals("\u00B1 2.5 M", text(activity, R.id.edt_hochgenau));
        // Speed 10 m/s times 3.6 gives 36.00 km/h, padded to a width of eight characters, hence
        // the three leading spaces. The speed accuracy of 0.5 m/s likewise becomes 1.8, in its own
        // format without padding or space.
        assertEquals("   36.00 Km/h", text(activity, R.id.edt_schnell));
        assertEquals("\u00B11.8 Km/H", text(activity, R.id.edt_schnellgenau));
        // Time is shown as raw milliseconds and the elapsed-realtime stamp as raw nanoseconds.
        assertEquals("1700000000123 ms", text(activity, R.id.edt_zeit));
        assertEquals(Long.toString(fix.getElapsedRealtimeNanos()), text(activity, R.id.edt_zeitpunkt));
        assertEquals("90.5\u00B0", text(activity, R.id.edt_lage));
        assertEquals("\u00B1 1.5\u00B0", text(activity, R.id.edt_lagegenau));
        assertEquals(LocationManager.GPS_PROVIDER, text(activity, R.id.edt_anbieter));

        // A fix with only coordinates checks the defaults. Unset accuracy, altitude, speed and
        // bearing all appear as zero in the same formats.
        sende(fix(1, 2));
        assertEquals("\u00B1 0.0 M", text(activity, R.id.edt_posgenau));
        assertEquals("0.0 M", text(activity, R.id.edt_hoch));
        assertEquals("\u00B1 0.0 M", text(activity, R.id.edt_hochgenau));
        assertEquals("    0.00 Km/h", text(activity, R.id.edt_schnell));
        assertEquals("\u00B10.0 Km/H", text(activity, R.id.edt_schnellgenau));
        assertEquals("0.0\u00B0", text(activity, R.id.edt_lage));
        assertEquals("\u00B1 0.0\u00B0", text(activity, R.id.edt_lagegenau));
    }

    @Test
    public void statusFuelltSatellitenliste() {
        MainActivity activity = start(true).get();
        // The addSatellite arguments are constellation, svid, CN0, elevation, azimuth, then flags
        // for ephemeris, almanac, used in fix and carrier frequency, then the carrier frequency,
        // and finally a baseband CN0 flag and its value.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40.5f, 30.5f, 120.5f, true, true, true, true, 1.6e9f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 11, 35f, 60f, 240f, true, true, false, false, 0f, false, 0f)
                .build();
        shadowOf(empfaenger()).simulateGnssStatus(status);
        ShadowLooper.idleMainLooper();
        // The count label is the string lbl_anzahl followed directly by the number of satellites.
        assertEquals(activity.getString(R.string.lbl_anzahl) + "2", text(activity, R.id.edt_satelit));
        ListView liste = activity.findViewById(R.id.liv_satelit);
        assertEquals(2, liste.getAdapter().getCount());
        // Row 0 holds the first satellite of the status. It shows svid 5, azimuth 120.5, carrier
        // frequency 1.6E9, CN0 40.5, constellation 1 (CONSTELLATION_GPS) and elevation 30.5.
        View zeile = liste.getAdapter().getView(0, null, liste);
        assertEquals("5", ((TextView) zeile.findViewById(R.id.edt_eins)).getText());
        assertEquals("120.5", ((TextView) zeile.findViewById(R.id.edt_zwei)).getText());
        assertEquals("1.6E9", ((TextView) zeile.findViewById(R.id.edt_drei)).getText());
        assertEquals("40.5", ((TextView) zeile.findViewById(R.id.edt_vier)).getText());
        assertEquals("1", ((TextView) zeile.findViewById(R.id.edt_fuenf)).getText());
        assertEquals("30.5", ((TextView) zeile.findViewById(R.id.edt_sechs)).getText());

        // A second status with one satellite replaces the list rather than adding to it. The count
        // drops to 1, and row 0 is now Galileo satellite 11.
        shadowOf(empfaenger()).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 11, 35f, 60f, 240f, true, true, false, false, 0f, false, 0f)
                .build());
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.lbl_anzahl) + "1", text(activity, R.id.edt_satelit));
        assertEquals(1, liste.getAdapter().getCount());
        zeile = liste.getAdapter().getView(0, null, liste);
        assertEquals("11", ((TextView) zeile.findViewById(R.id.edt_eins)).getText());
    }

    @Test
    public void nachDestroyAendertFixUndStatusNichts() {
        ActivityController<MainActivity> controller = start(true);
        controller.destroy();
        // After destroy a fix no longer reaches the fields, so latitude stays empty.
        sende(fix(47.5, 8.25));
        assertEquals("", text(controller.get(), R.id.edt_breit));
        // A handled empty status would set the label to lbl_anzahl plus "0", so an empty field
        // shows that the status was ignored.
        shadowOf(empfaenger()).simulateGnssStatus(new GnssStatus.Builder().build());
        ShadowLooper.idleMainLooper();
        assertEquals("", text(controller.get(), R.id.edt_satelit));
    }
}
