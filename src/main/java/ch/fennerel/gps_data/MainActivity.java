/*
 * Shows live GPS fix data and the current GNSS satellite list on a landscape screen. onCreate
 * binds the text fields and the satellite list view. Once fine-location permission is held, or
 * always below Android M, it gets the LocationManager and registers a GPS location listener and,
 * from Android N, a GNSS status callback. Each location update writes position, altitude, speed in
 * km/h, bearing, their accuracies and timestamps into the fields. Each status update rebuilds the
 * shared listedaten list, which the inner SatelitAdapter reads for both its row count and its
 * rows, and onDestroy unregisters both listeners.
 */
package ch.fennerel.gps_data;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Six decimal places for degrees, so a latitude of 47.3769 becomes "47.376900"; the decimal
     * separator follows the default locale.
     */
    public final static String FORMAT_STR = "%2.6f";
    /**
     * At least eight characters wide with two decimals, so 12.5 becomes "   12.50".
     */
    public final static String SHORT_FORMAT = "%8.2f";
    private EditText breit;
    private EditText lang;
    private EditText genau;
    private EditText hoch;
    private EditText hochgenau;
    private EditText schnell;
    private EditText schnellgenau;
    private EditText zeit;
    private EditText zeitpunkt;
    private EditText lage;
    private EditText lagegenau;
    private EditText obj_anbieter;
    private EditText obj_satelit;
    private LocationManager position;
    private GnssStatus.Callback statushorcher;
    private LocationListener positionhorcher;
    private Context ctx;
    private String str_text;
    private SatelitAdapter adapter;
    /**
     * Shared list: the GNSS status callback clears and refills it, and SatelitAdapter reads it for
     * getCount and getView.
     */
    private List<SatelitDaten> listedaten;
    private ListView obj_satelitinfo;
    private SatelitDaten satlitdaten;

    /**
     * The only permission pruefrechte checks and, if missing, requests.
     */
    String rechte[] = { android.Manifest.permission.ACCESS_FINE_LOCATION };
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Application context, used for the toasts and as the adapter's context.
        ctx = getApplicationContext();

        breit = findViewById(R.id.edt_breit);
        lang = findViewById(R.id.edt_lang);
        genau = findViewById(R.id.edt_posgenau);
        hoch = findViewById(R.id.edt_hoch);
        hochgenau = findViewById(R.id.edt_hochgenau);
        schnell = findViewById(R.id.edt_schnell);
        schnellgenau = findViewById(R.id.edt_schnellgenau);
        zeit = findViewById(R.id.edt_zeit);
        zeitpunkt = findViewById(R.id.edt_zeitpunkt);
        lage = findViewById(R.id.edt_lage);
        lagegenau = findViewById(R.id.edt_lagegenau);
        obj_anbieter = findViewById(R.id.edt_anbieter);
        obj_satelit = findViewById(R.id.edt_satelit);
        obj_satelitinfo = findViewById(R.id.liv_satelit);

        // The list must exist before the adapter is attached, because getCount reads
        // listedaten.size() as soon as the ListView asks.
        listedaten = new ArrayList<>();
        // Resource 0 is never inflated by the superclass, because getView inflates lay_satelit
        // itself.
        adapter = new SatelitAdapter(ctx,0);
        obj_satelitinfo.setAdapter(adapter);

        // Runtime permissions exist from Android M; below it the permission is granted at install,
        // so the listeners are started directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (pruefrechte()) {
                // Permission ist bereits aktiviert
                str_text = getResources().getString(R.string.lbl_start_neu);
                Toast.makeText(ctx, str_text, Toast.LENGTH_SHORT).show();
                // position must be set before initial and initialStatus, since both register on
                // it.
                position = (LocationManager) getSystemService(LOCATION_SERVICE);
                initial();
                initialStatus();
            }
            // Sonst ist die Permission neu dazu gekommen, die App darf nicht laufen
        } else {
            str_text = getResources().getString(R.string.lbl_start_alt);
            Toast.makeText(ctx, str_text, Toast.LENGTH_SHORT).show();
            position = (LocationManager) getSystemService(LOCATION_SERVICE);
            initial();
            initialStatus();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds the location listener and registers it for the GPS provider with a minimum time and
     * distance of 0, so every fix is delivered.
     */
    private void initial() {
        positionhorcher = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Defaults shown when a fix lacks that value, so a fix without altitude displays
                // "0.0 M".
                Double hoeh = 0.0;
                Float geschw = 0f;
                Long dauer = 0l;
                Long posnano = 0l;
                String provider = "Error";

                Double breite = location.getLatitude();
                Double laenge = location.getLongitude();
                provider = location.getProvider();
                if (location.hasAltitude()) {
                    hoeh = location.getAltitude();
                }
                if (location.hasSpeed()) {
                    geschw = location.getSpeed();
                    // Nun in km/h umwandeln
                    geschw=ms2kmh(geschw);
                }
                Float posgenau = 0f;
                if (location.hasAccuracy()) {
                    posgenau = location.getAccuracy();
                }
                Float winkel = 0f;
                if (location.hasBearing()) {
                    winkel = location.getBearing();
                }
                // getTime is wall-clock milliseconds since the epoch, while
                // getElapsedRealtimeNanos counts nanoseconds since boot and stays 0 below Jelly
                // Bean MR1.
                dauer = location.getTime();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    posnano = location.getElapsedRealtimeNanos();
                }
                Float hochgenau = 0f;
                Float winkgenau = 0f;
                Float geschgenau = 0f;
                // Vertical, bearing and speed accuracy exist only from Android O; below it they
                // stay 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (location.hasVerticalAccuracy()) {
                        hochgenau = location.getVerticalAccuracyMeters();
                    }
                    if (location.hasBearingAccuracy()) {
                        winkgenau = location.getBearingAccuracyDegrees();
                    }
                    if (location.hasSpeedAccuracy()) {
                        geschgenau=location.getSpeedAccuracyMetersPerSecond();
                        // Converted like the speed itself, so both fields are in km/h.
                        geschgenau=ms2kmh(geschgenau);
                    }
                }
                breit.setText(String.format(FORMAT_STR, breite));
                lang.setText(String.format(FORMAT_STR, laenge));
                // Horizontal accuracy radius in meters, shown as "± value M".
                genau.setText("\u00B1 " + posgenau.toString()+" M");
                hoch.setText(hoeh.toString() + " M");
                // The qualified name is needed because the local Float hochgenau shadows the
                // field.
                MainActivity.this.hochgenau.setText("\u00B1 " + hochgenau.toString()+" M");
                schnell.setText(String.format(SHORT_FORMAT,geschw)+" Km/h");
                schnellgenau.setText("\u00B1"+geschgenau.toString()+" Km/H");
                zeit.setText(dauer.toString()+" ms");
                zeitpunkt.setText(posnano.toString());
                lage.setText(winkel.toString() + "\u00B0");
                lagegenau.setText("\u00B1 " + winkgenau.toString()+"\u00B0");
                obj_anbieter.setText(provider);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Needs the fine-location permission to be held already; onCreate only reaches this call
        // once pruefrechte has confirmed it, or below Android M.
        position.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,positionhorcher);
    }


    /**
     * GnssStatus.Callback exists only from Android N; on older versions nothing is registered and
     * the satellite list stays empty.
     */
    private void initialStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            statushorcher = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    int anzahl;
                    // The list is rebuilt from scratch on each status, so satellites no longer
                    // reported drop out instead of piling up.
                    listedaten.clear();
                    anzahl = status.getSatelliteCount();
                    String str_anzahl = getResources().getString(R.string.lbl_anzahl)
                            + Integer.toString(anzahl);
                    obj_satelit.setText(str_anzahl);
                    // Each index i names one satellite, and every getter is called with the same
                    // i, so one SatelitDaten holds one satellite's values.
                    for (int i = 0; i < anzahl; i++) {
                        SatelitDaten satlitdaten = new SatelitDaten();
                        satlitdaten.azimut = status.getAzimuthDegrees(i);
                        satlitdaten.constellation = status.getConstellationType(i);
                        satlitdaten.dbhz = status.getCn0DbHz(i);
                        satlitdaten.elevation = status.getElevationDegrees(i);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Carrier frequency is available only from Android O; below it 0 is
                            // stored so the row still shows a number.
                            satlitdaten.frequenz = status.getCarrierFrequencyHz(i);
                        } else {
                            satlitdaten.frequenz=0.0f;
                        }
                        satlitdaten.svid=status.getSvid(i);
                        listedaten.add(satlitdaten);
                    }
                    // Tells the ListView to query getCount and getView again, so the rebuilt
                    // listedaten is shown.
                    adapter.notifyDataSetInvalidated();
                }



            };
            position.registerGnssStatusCallback(statushorcher);
        }
    }

    /**
     * Collects every permission in rechte that is not yet granted. If any is missing, it asks for
     * them and returns false, so onCreate starts no listeners. The request runs asynchronously and
     * its result arrives in onRequestPermissionsResult.
     */
    private boolean pruefrechte() {
        int ergebnis;
        List<String> liste = new ArrayList<>();
        for (String p : rechte) {
            ergebnis = ContextCompat.checkSelfPermission(this, p);
            if (ergebnis != PackageManager.PERMISSION_GRANTED) {
                liste.add(p);
            }
        }
        if (!liste.isEmpty()) {
            // Es fehlen Rechte, nachfragen an neue Liste
            ActivityCompat.requestPermissions(this, liste.toArray(new String[liste.size()]), MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS: {
                if (grantResults.length > 0) {
                    String perm="";
                    for (String permi : permissions) {
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            perm +="\n" + permi;
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // position stays null when permission was missing at startup, and then nothing was
        // registered to remove.
        if (position != null) {
            position.removeUpdates(positionhorcher);
            // The status callback is registered only from Android N, so it is unregistered only
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                position.unregisterGnssStatusCallback(statushorcher);
            }
        }
    }


    /**
     * 1 m/s equals 3.6 km/h, so 10 m/s becomes 36 km/h.
     */
    private Float ms2kmh(Float ms) {
        return ms*3.6f;
    }

    /**
     * Reads the outer listedaten directly instead of the ArrayAdapter's own storage, which is why
     * getCount is overridden.
     */
    public class SatelitAdapter extends ArrayAdapter<SatelitDaten> {
        public SatelitAdapter(@NonNull Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return listedaten.size();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when the ListView supplies one and inflates lay_satelit only
            // when it does not.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.lay_satelit, null);
            }
            SatelitDaten listenposition = listedaten.get(position);
            TextView daten_zeile1 = convertView.findViewById(R.id.edt_eins);
            TextView daten_zeile2 = convertView.findViewById(R.id.edt_zwei);
            TextView daten_zeile3 = convertView.findViewById(R.id.edt_drei);
            TextView daten_zeile4 = convertView.findViewById(R.id.edt_vier);
            TextView daten_zeile5 = convertView.findViewById(R.id.edt_fuenf);
            TextView daten_zeile6 = convertView.findViewById(R.id.edt_sechs);

            // Six columns per row: svid, azimuth, carrier frequency, C/N0 in dB-Hz, constellation
            // type code and elevation.
            daten_zeile1.setText(Integer.toString(listenposition.svid));
            daten_zeile2.setText(Float.toString(listenposition.azimut));
            daten_zeile3.setText(Float.toString(listenposition.frequenz));
            daten_zeile4.setText(Float.toString(listenposition.dbhz));
            daten_zeile5.setText(Integer.toString(listenposition.constellation));
            daten_zeile6.setText(Float.toString(listenposition.elevation));
            return convertView;
        }
    }
}
