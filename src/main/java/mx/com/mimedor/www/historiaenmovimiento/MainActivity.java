/*
 * Keeps the GPS position as text and shows one section fragment at a time in the contenedor view,
 * copying the position into each new section's arguments. onCreate asks for the location
 * permission when it is missing, reads the position and opens the nearby section. The permission
 * reply reads the position again, and the menu swaps sections. The GPS listener writes lat and
 * lon, and abrir reads them.
 */
package mx.com.mimedor.www.historiaenmovimiento;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts the three sections; each one gets the last known position as its "latitud" and
 * "longitud" arguments.
 */
public class MainActivity extends Activity {
    /**
     * These are text because they go straight into the sections' string arguments. They stay "0"
     * until a position arrives, so a section opened before that gets latitud "0".
     */
    String lat="0",lon="0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // requestPermissions answers asynchronously. On a first launch the Location() call below
        // therefore still runs without the permission and does nothing, and the first section
        // opens with "0".
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
        Location();
        abrir(new lugarescFragment());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode and the grant results are ignored because Location() checks the permission
        // itself. A position found here reaches only sections opened afterwards.
        Location();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cercanos:
                abrir(new lugarescFragment());
                return true;
            case R.id.populares:
                abrir(new popularesFragment());
                return true;
            case R.id.pueblos:
                abrir(new pueblosmFragment());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Strings are immutable, so each section keeps the position that was current when it opened.
     * replace drops whatever section was shown before.
     */
    public void abrir(Fragment fragment) {
        Bundle argumentos = new Bundle();
        argumentos.putString("latitud", lat);
        argumentos.putString("longitud", lon);
        fragment.setArguments(argumentos);
        getFragmentManager().beginTransaction().replace(R.id.contenedor, fragment).commit();
    }

    public void Location() {
        LocationManager milocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Location ultima = milocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // This is null when GPS has no earlier position; the previous values then stay.
            if (ultima != null) {
                lat = "" + ultima.getLatitude();
                lon = "" + ultima.getLongitude();
            }
            // A minimum time and distance of 0 mean every GPS update overwrites both fields.
            milocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new LocationListener() {
                @Override
                public void onLocationChanged(Location loc) {
                    lat = "" + loc.getLatitude();
                    lon = "" + loc.getLongitude();
                }
            });
        }
    }
}
