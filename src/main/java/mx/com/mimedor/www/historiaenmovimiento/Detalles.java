package mx.com.mimedor.www.historiaenmovimiento;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the place a list row was tapped on, from the extras the fragments put in the intent.
 */
public class Detalles extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detalles);
        // Every extra is read as a String; a missing one, or one put as another type, gives null
        // and an empty field.
        Intent datos = getIntent();
        ((TextView) findViewById(R.id.dnom)).setText(datos.getStringExtra("nombre"));
        ((TextView) findViewById(R.id.ddes)).setText(datos.getStringExtra("descripcion"));
        ((TextView) findViewById(R.id.dlat)).setText(datos.getStringExtra("latitud"));
        ((TextView) findViewById(R.id.dlon)).setText(datos.getStringExtra("longitud"));
        ((TextView) findViewById(R.id.ddis)).setText(datos.getStringExtra("distancia"));
    }
}
