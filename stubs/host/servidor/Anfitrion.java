/*
 * Stand-in for the device that runs the app: starts the server stand-in, gives the location
 * permission and a GPS fix (-Dlatitud, -Dlongitud), opens MainActivity under Robolectric and goes
 * through its menu as a user would, printing what each screen shows. Run it as the README says.
 */
package servidor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import me.relex.circleindicator.CircleIndicator;
import mx.com.mimedor.www.historiaenmovimiento.Detalles;
import mx.com.mimedor.www.historiaenmovimiento.MainActivity;
import mx.com.mimedor.www.historiaenmovimiento.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Anfitrion {

    @Test
    public void iniciar() throws Exception {
        MainActivity actividad = abrirApp(Double.parseDouble(System.getProperty("latitud", "19.0414")),
                Double.parseDouble(System.getProperty("longitud", "-98.2063")));
        mostrar(actividad);
        ((SeekBar) actividad.findViewById(R.id.seekdis)).setProgress(Integer.getInteger("radio", 50));
        actividad.findViewById(R.id.gogo).performClick();
        mostrar(actividad);
        shadowOf(actividad).clickMenuItem(R.id.populares);
        mostrar(actividad);
        shadowOf(actividad).clickMenuItem(R.id.pueblos);
        mostrar(actividad);
        Spinner estados = actividad.findViewById(R.id.lugar_sp);
        estados.setSelection(Integer.getInteger("estado", 0));
        actividad.findViewById(R.id.ir_pm).performClick();
        mostrar(actividad);
        ListView lista = actividad.findViewById(R.id.lv_pm);
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        mostrar(Robolectric.buildActivity(Detalles.class, shadowOf(actividad).getNextStartedActivity()).setup().get());
    }

    /** Starts the server, grants the location permission, fixes the GPS position and opens the app. */
    public static MainActivity abrirApp(double latitud, double longitud) throws Exception {
        ServidorWh.iniciar();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        fijarPosicion(latitud, longitud);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void fijarPosicion(double latitud, double longitud) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitud);
        fix.setLongitude(longitud);
        fix.setTime(System.currentTimeMillis());
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).simulateLocation(fix);
        esperar(() -> false, 1);
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static boolean esperar(BooleanSupplier condicion, int segundos) {
        for (int i = 0; i < segundos * 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    static void mostrar(Activity actividad) {
        esperar(() -> false, 2);
        StringBuilder pantalla = new StringBuilder("===== " + actividad.getTitle() + "\n");
        volcar(actividad.getWindow().getDecorView().findViewById(android.R.id.content), "", pantalla);
        if (ShadowToast.getTextOfLatestToast() != null) {
            pantalla.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(pantalla);
    }

    static void volcar(View vista, String sangria, StringBuilder pantalla) {
        String nombre = vista.getClass().getSimpleName();
        if (vista instanceof Spinner) {
            Adapter estados = ((Spinner) vista).getAdapter();
            pantalla.append(sangria).append("Spinner: ").append(((Spinner) vista).getSelectedItem()).append(" de");
            for (int i = 0; estados != null && i < estados.getCount(); i++) {
                pantalla.append(" [").append(estados.getItem(i)).append(']');
            }
            pantalla.append('\n');
            return;
        } else if (vista instanceof TextView) {
            pantalla.append(sangria).append(nombre).append(": ").append(((TextView) vista).getText()).append('\n');
        } else if (vista instanceof ImageView) {
            pantalla.append(sangria).append(nombre).append(((ImageView) vista).getDrawable() == null ? ": sin imagen\n"
                    : ": " + ((ImageView) vista).getDrawable().getIntrinsicWidth() + "x"
                    + ((ImageView) vista).getDrawable().getIntrinsicHeight() + "\n");
        } else if (vista instanceof SeekBar || vista instanceof CircleIndicator) {
            pantalla.append(sangria).append(nombre).append(vista instanceof SeekBar
                    ? ": " + ((SeekBar) vista).getProgress() : ": " + ((ViewGroup) vista).getChildCount() + " puntos").append('\n');
            return;
        } else if (vista instanceof ViewGroup) {
            pantalla.append(sangria).append(nombre).append('\n');
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                volcar(((ViewGroup) vista).getChildAt(i), sangria + "  ", pantalla);
            }
        }
    }
}
