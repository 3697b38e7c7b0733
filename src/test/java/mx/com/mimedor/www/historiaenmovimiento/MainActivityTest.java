/*
 * Drives MainActivity end to end under Robolectric. Each test opens the app at a fixed Puebla
 * position through Anfitrion.abrirApp, which also starts ServidorWh. It then acts as a user
 * through menu clicks, the radius seek bar and buttons, and checks lists, the carousel, toasts,
 * dialogs and the Detalles intent. Asynchronous work is waited out with Anfitrion.esperar, which
 * idles the main looper until a condition holds; a condition of false simply waits the given
 * seconds.
 */
package mx.com.mimedor.www.historiaenmovimiento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Anfitrion;
import servidor.ServidorWh;

/** The app's uses, each from MainActivity with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Puebla's centre: Catedral de Puebla 0.9 km, Cholula 10.8 km, Atlixco 28.3 km.
    static final double LATITUD = 19.0414, LONGITUD = -98.2063;

    /**
     * Waits up to 10 s for the reply to set an adapter. If none comes, the loop guard returns an
     * empty list. Each row is built fresh with getView, so the result does not depend on the
     * ListView having laid out its children.
     */
    static List<String> nombres(ListView lista) {
        Anfitrion.esperar(() -> lista.getAdapter() != null, 10);
        List<String> nombres = new ArrayList<>();
        for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getCount(); i++) {
            nombres.add(texto(lista.getAdapter().getView(i, null, lista), R.id.tnom));
        }
        return nombres;
    }

    static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    /**
     * The seek bar progress is the radius in km; at 20 the label is expected to read "20 km". The
     * list is returned without waiting, so callers wait through nombres.
     */
    static ListView buscar(MainActivity actividad, int radio) {
        ((SeekBar) actividad.findViewById(R.id.seekdis)).setProgress(radio);
        actividad.findViewById(R.id.gogo).performClick();
        return actividad.findViewById(R.id.lvlugar);
    }

    @Test
    public void inicioPideElPermisoYAbreCadaSeccionConLaPosicion() throws Exception {
        // No permission has been granted here, so Location() does nothing and the first section
        // gets the default "0".
        MainActivity sinPermiso = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(sinPermiso).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("0", sinPermiso.getFragmentManager().findFragmentById(R.id.contenedor).getArguments().getString("latitud"));

        MainActivity actividad = Anfitrion.abrirApp(LATITUD, LONGITUD);
        assertTrue(actividad.getFragmentManager().findFragmentById(R.id.contenedor) instanceof lugarescFragment);
        // The order ends back on the nearby section. titulos is index-matched to secciones.
        int[] secciones = {R.id.populares, R.id.pueblos, R.id.cercanos};
        String[] titulos = {"Lugares Populares", "Pueblos Magicos", "Lugares Cercanos"};
        for (int i = 0; i < secciones.length; i++) {
            shadowOf(actividad).clickMenuItem(secciones[i]);
            // Gives the fragment transaction time to commit before the container is read.
            Anfitrion.esperar(() -> false, 1);
            assertEquals(titulos[i], actividad.getTitle());
            android.app.Fragment seccion = actividad.getFragmentManager().findFragmentById(R.id.contenedor);
            // Both sides build the text with "" + double, so 19.0414 gives "19.0414" on each side.
            assertEquals("" + LATITUD, seccion.getArguments().getString("latitud"));
            assertEquals("" + LONGITUD, seccion.getArguments().getString("longitud"));
        }
    }

    @Test
    public void popularesLlenaLaListaYElCarruselPorVisitas() throws Exception {
        MainActivity actividad = Anfitrion.abrirApp(LATITUD, LONGITUD);
        shadowOf(actividad).clickMenuItem(R.id.populares);
        Anfitrion.esperar(() -> false, 1);
        List<String> nombres = nombres((ListView) actividad.findViewById(R.id.lvlugar));
        // The expected order is by visits, highest first, which is how ServidorWh sorts
        // obtenerPop.php.
        assertEquals(Arrays.asList("Catedral de Puebla", "Cholula", "Alhóndiga de Granaditas", "Bernal",
                "Cuetzalan", "Atlixco", "Dolores Hidalgo", "Mineral de Pozos"), nombres);
        android.support.v4.view.ViewPager carrusel = actividad.findViewById(R.id.view_pager);
        // Carousel pages appear only after the reply arrives.
        Anfitrion.esperar(() -> carrusel.getChildCount() > 0, 5);
        assertEquals(8, carrusel.getAdapter().getCount());
        assertEquals(8, ((me.relex.circleindicator.CircleIndicator) actividad.findViewById(R.id.indicator)).getChildCount());
        assertEquals("Catedral de Puebla", texto(carrusel.getChildAt(0), R.id.pnom));
        ImageView imagen = carrusel.getChildAt(0).findViewById(R.id.pima);
        // The image is decoded off the main thread and posted to it, so the looper must be idled
        // for setImageBitmap to run.
        assertTrue(Anfitrion.esperar(() -> imagen.getDrawable() != null, 5));
    }

    @Test
    public void cercanosPideUnRadioYListaSoloLoQueCabeEnEl() throws Exception {
        MainActivity actividad = Anfitrion.abrirApp(LATITUD, LONGITUD);
        // A radius of 0 is expected to show a toast and send nothing, so after a second the list
        // still has no adapter.
        ListView lista = buscar(actividad, 0);
        assertEquals(" Selecciona una distancia mayor a 0 kms ", ShadowToast.getTextOfLatestToast());
        Anfitrion.esperar(() -> false, 1);
        assertNull(lista.getAdapter());

        buscar(actividad, 20);
        assertEquals("20 km", ((TextView) actividad.findViewById(R.id.ltdis)).getText().toString());
        // From the comment above, 20 km keeps the Catedral (0.9 km) and Cholula (10.8 km) and
        // leaves out Atlixco (28.3 km), nearest first.
        assertEquals(Arrays.asList("Catedral de Puebla", "Cholula"), nombres(lista));

        // A new search empties the rows before its reply: the list view must not count the old ones.
        buscar(actividad, 20);
        // A null adapter counts as 0 rows.
        assertEquals(lista.getAdapter() == null ? 0 : lista.getAdapter().getCount(), lista.getCount());
    }

    @Test
    public void pueblosMagicosListaSoloLosDelEstadoElegido() throws Exception {
        MainActivity actividad = Anfitrion.abrirApp(LATITUD, LONGITUD);
        shadowOf(actividad).clickMenuItem(R.id.pueblos);
        Anfitrion.esperar(() -> false, 1);
        Spinner estados = actividad.findViewById(R.id.lugar_sp);
        Anfitrion.esperar(() -> estados.getAdapter() != null, 10);
        // Three states are expected, in the order in which their first pueblo mágico appears in
        // the server's data.
        assertEquals(3, estados.getAdapter().getCount());
        assertEquals("Querétaro", estados.getAdapter().getItem(2));
        // Choosing the second state is expected to list exactly Dolores Hidalgo and Mineral de
        // Pozos.
        estados.setSelection(1);
        actividad.findViewById(R.id.ir_pm).performClick();
        assertEquals(Arrays.asList("Dolores Hidalgo", "Mineral de Pozos"), nombres((ListView) actividad.findViewById(R.id.lv_pm)));
    }

    @Test
    public void filaMuestraNombreResumenDistanciaEImagen() throws Exception {
        // At 30 km Atlixco (28.3 km) is also kept, so row 1 is Cholula and row 2 is Atlixco.
        ListView lista = buscar(Anfitrion.abrirApp(LATITUD, LONGITUD), 30);
        nombres(lista);
        View cholula = lista.getAdapter().getView(1, null, lista);
        assertEquals("Cholula", texto(cholula, R.id.tnom));
        // The expected summary is the description cut short with "..." appended.
        assertEquals("Ciudad sagrada de los antiguos pueblos de la región, con la gran pirámide bajo e...", texto(cholula, R.id.tdes));
        // The number is the server's distance, formatted with one decimal and wrapped in the row's
        // own text.
        assertEquals("Dist.Aprox:10.8 km.", texto(cholula, R.id.disM));
        ImageView imagen = cholula.findViewById(R.id.ima);
        assertTrue(Anfitrion.esperar(() -> imagen.getDrawable() != null, 5));
        // The expected text ends in four dots: the row adds "..." after a description that itself
        // ends in a period.
        assertEquals("Pueblo de las flores, al pie del Popocatépetl....",
                texto(lista.getAdapter().getView(2, null, lista), R.id.tdes));
    }

    @Test
    public void tocarUnaFilaAbreDetallesConSusValores() throws Exception {
        MainActivity actividad = Anfitrion.abrirApp(LATITUD, LONGITUD);
        ListView lista = buscar(actividad, 30);
        nombres(lista);
        // Clicks row 1 (Cholula), passing a freshly built row view as the clicked view.
        lista.performItemClick(lista.getAdapter().getView(1, null, lista), 1, 1);
        Intent intento = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Detalles.class.getName(), intento.getComponent().getClassName());
        Detalles detalles = Robolectric.buildActivity(Detalles.class, intento).setup().get();
        assertEquals("Cholula", texto(detalles.getWindow().getDecorView(), R.id.dnom));
        // Latitude, longitude and distance are expected exactly as the server sent them; the
        // distance appears without the row's "Dist.Aprox:" wording.
        assertEquals("19.0633", texto(detalles.getWindow().getDecorView(), R.id.dlat));
        assertEquals("-98.3064", texto(detalles.getWindow().getDecorView(), R.id.dlon));
        assertEquals("10.8", texto(detalles.getWindow().getDecorView(), R.id.ddis));
        assertTrue(texto(detalles.getWindow().getDecorView(), R.id.ddes).endsWith("santuario de los Remedios."));
    }

    @Test
    public void unFixDelGpsCambiaLaSiguienteBusquedaYAvisaDelProveedor() throws Exception {
        MainActivity actividad = Anfitrion.abrirApp(LATITUD, LONGITUD);
        ListView lista = buscar(actividad, 30);
        assertEquals("Catedral de Puebla", nombres(lista).get(0));
        // Moves the GPS to Cholula's own coordinates, the ones checked in the Detalles test.
        Anfitrion.fijarPosicion(19.0633, -98.3064);
        buscar(actividad, 30);
        // The search reply arrives asynchronously, so the test waits until the new position shows
        // as Cholula first.
        Anfitrion.esperar(() -> "Cholula".equals(nombres(lista).get(0)), 10);
        assertEquals(Arrays.asList("Cholula", "Catedral de Puebla", "Atlixco"), nombres(lista));
        // The search point now equals Cholula's coordinates, so its distance rounds to 0.0.
        assertEquals("Dist.Aprox:0.0 km.", texto(lista.getAdapter().getView(0, null, lista), R.id.disM));

        // Sections left behind, and earlier presses of go, no longer listen.
        shadowOf(actividad).clickMenuItem(R.id.populares);
        Anfitrion.esperar(() -> false, 1);
        shadowOf(actividad).clickMenuItem(R.id.pueblos);
        Anfitrion.esperar(() -> false, 1);
        // Exactly one new toast is expected when GPS is turned off, which means only the section
        // now shown reacts to it.
        int avisos = ShadowToast.shownToastCount();
        LocationManager gps = (LocationManager) actividad.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Anfitrion.esperar(() -> false, 1);
        assertEquals("Gps Desactivado", ShadowToast.getTextOfLatestToast());
        assertEquals(avisos + 1, ShadowToast.shownToastCount());
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Anfitrion.esperar(() -> false, 1);
        assertEquals("Gps Activo", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits up to 20 s for the loading dialog to be gone and the error toast to be the latest one.
     * Resetting the toasts afterwards keeps a later call from matching this toast.
     */
    static boolean avisaDelFallo() {
        boolean avisa = Anfitrion.esperar(() -> !ShadowDialog.getLatestDialog().isShowing()
                && "Error al cargar datos".equals(ShadowToast.getTextOfLatestToast()), 20);
        ShadowToast.reset();
        return avisa;
    }

    @Test
    public void sinServidorCadaSeccionQuitaElDialogoYAvisa() throws Exception {
        MainActivity actividad = Anfitrion.abrirApp(LATITUD, LONGITUD);
        shadowOf(actividad).clickMenuItem(R.id.pueblos);
        Anfitrion.esperar(() -> ((Spinner) actividad.findViewById(R.id.lugar_sp)).getAdapter() != null, 10);
        // The next abrirApp() starts the server again.
        ServidorWh.detener();
        // The state list loaded before the server stopped, so this press sends a request that
        // fails.
        actividad.findViewById(R.id.ir_pm).performClick();
        assertTrue(avisaDelFallo());
        shadowOf(actividad).clickMenuItem(R.id.cercanos);
        Anfitrion.esperar(() -> false, 1);
        buscar(actividad, 20);
        assertTrue(avisaDelFallo());
        shadowOf(actividad).clickMenuItem(R.id.populares);
        // No wait is needed here: opening the section starts its load, and avisaDelFallo does the
        // waiting.
        assertTrue(avisaDelFallo());
        shadowOf(actividad).clickMenuItem(R.id.pueblos);
        assertTrue(avisaDelFallo());
        // No state came, so go has none to send.
        actividad.findViewById(R.id.ir_pm).performClick();
        // With no state list loaded, the press is expected to show no loading dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
