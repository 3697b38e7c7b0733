/*
 * Lists places near the device within a radius picked on a seek bar. The first coordinates come
 * from the fragment arguments, and a GPS listener overwrites lat and lon as new fixes arrive.
 * Pressing the go image with a nonzero radius calls obtenerd. obtenerd posts the radius and the
 * coordinates, refills six parallel lists from the JSON reply and attaches a new adapter. Tapping
 * a row sends that row's fields to Detalles. The listener is unregistered in onDestroyView.
 */
package mx.com.mimedor.www.historiaenmovimiento;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;

public class lugarescFragment extends Fragment {
    View view;
    ImageView go;
    /**
     * The listener writes lat and lon as text, and obtenerd reads them. radio holds the seek bar
     * progress as decimal text and stays "0" until the bar moves.
     */
    String lat,lon,radio;
    Context tx;
    TextView tseek;
    SeekBar dist;
    ListView lv;
    /**
     * These six lists are parallel: index i in each one describes the same place. They are cleared
     * together, filled together in onSuccess, and read by that same index in the row click
     * handler.
     */
    ArrayList Nom =new ArrayList();
    ArrayList Des =new ArrayList();
    ArrayList Img =new ArrayList();
    ArrayList Lat =new ArrayList();
    ArrayList Lon =new ArrayList();
    ArrayList Dis =new ArrayList();
    /**
     * One listener instance is kept so that removeUpdates in onDestroyView unregisters the same
     * object that Location() registered.
     */
    LocationListener milocListener = new MiLocationListener();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.lugaresc_layout,container,false);
        // The fragment must be created with an arguments bundle, or this line throws. A missing
        // key leaves lat or lon null until a GPS fix arrives.
        lat=getArguments().getString("latitud");
        lon=getArguments().getString("longitud");
        radio="0";
        tseek=(TextView) view.findViewById(R.id.ltdis);
        dist=(SeekBar) view.findViewById(R.id.seekdis);
        go=(ImageView) view.findViewById(R.id.gogo);
        lv=(ListView) view.findViewById(R.id.lvlugar);
        // container must be non-null here, so the fragment has to be added into a view group.
        tx = container.getContext();
        getActivity().setTitle("Lugares Cercanos");
        // One Intent is reused for every tap. All five extras are written again before each start,
        // so no values carry over from the previous row.
        final Intent detalle=new Intent(tx,Detalles.class);

        // This only starts GPS updates. No search runs until the go image is pressed.
        Location();

        dist.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // i is the bar progress, so progress 5 gives radio "5" and the label "5 km". The
                // bar's maximum comes from the layout.
                radio=""+i;
                tseek.setText(radio+" km");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compared as a string, so this only holds while radio is built from the seek bar
                // integer.
                if (!radio.equals("0")){
                    // Each press renews the same listener's request; the new fix arrives
                    // asynchronously, so this search may still use the previous coordinates.
                    Location();
                    obtenerd();
                }
                else {
                    Toast.makeText(tx, " Selecciona una distancia mayor a 0 kms ", Toast.LENGTH_SHORT).show();
                }

            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Lat and Lon here are the place's coordinates from the reply, not the device's
                // lat and lon fields. The image name is not passed on.
                detalle.putExtra("nombre",Nom.get(i).toString());
                detalle.putExtra("descripcion",Des.get(i).toString());
                detalle.putExtra("latitud",Lat.get(i).toString());
                detalle.putExtra("longitud",Lon.get(i).toString());
                detalle.putExtra("distancia",Dis.get(i).toString());
                startActivity(detalle);
            }
        });
        return view;
    }

        /**
         * Lists are cleared before the request and the list view is told, so it shows no rows
         * until the response arrives.
         */
        public void obtenerd(){
            Nom.clear();
            Des.clear();
            Img.clear();
            Lat.clear();
            Lon.clear();
            Dis.clear();
            if (lv.getAdapter()!=null) ((adapter) lv.getAdapter()).notifyDataSetChanged();
            // Each search creates and shows its own dialog, which only its own response handler
            // dismisses.
            final ProgressDialog progressDialog = new ProgressDialog(tx);
            progressDialog.setMessage("cargando datos...");
            progressDialog.show();

            AsyncHttpClient client = new AsyncHttpClient();
            String url = "http://api-server.example/Wh/obtenerD.php";
            RequestParams parametros = new RequestParams();
            // The radius goes to the server under the key "ubicacion" as whole kilometres in text
            // form.
            parametros.put("ubicacion", radio);
            parametros.put("latitud",lat);
            parametros.put("longitud", lon);

            client.post(url, parametros, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (statusCode == 200) {
                        // Dismissed here on a 200 reply and in onFailure on an error; another 2xx status
                        // leaves it up.
                        progressDialog.dismiss();
                        try {
                            // The body must be a top-level JSON array whose objects each carry all
                            // six keys. If a key is missing, getString throws into the catch
                            // below, the lists keep the rows added so far, and no new adapter is
                            // set.
                            JSONArray jsonArray = new JSONArray(new String(responseBody, "UTF-8"));
                            for(int i=0;i<jsonArray.length();i++){
                                Nom.add(jsonArray.getJSONObject(i).getString("nombre"));
                                Des.add(jsonArray.getJSONObject(i).getString("descripcion"));
                                Img.add(jsonArray.getJSONObject(i).getString("imagen"));
                                Lat.add(jsonArray.getJSONObject(i).getString("latitud"));
                                Lon.add(jsonArray.getJSONObject(i).getString("longitud"));
                                Dis.add(jsonArray.getJSONObject(i).getString("distancia"));
                            }
                            // A new adapter is built over the same six lists after each successful
                            // reply.
                            lv.setAdapter(new adapter(tx, Nom, Des, Dis, Img));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // After a failure the lists stay empty from the clearing in obtenerd, so the
                    // list shows no rows.
                    progressDialog.dismiss();
                    Toast.makeText(tx, "Error al cargar datos", Toast.LENGTH_SHORT).show();
                }
            });
        }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((LocationManager)tx.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(milocListener);
    }
    public void Location() {
        LocationManager milocManager =
                (LocationManager)tx.getSystemService(Context.LOCATION_SERVICE);
        // Either fine or coarse permission is enough to try. Only the GPS provider is asked for.
        // With neither permission granted nothing is registered, and lat and lon keep their
        // argument values.
        if (ActivityCompat.
                checkSelfPermission(tx
                        , android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat.
                checkSelfPermission(tx,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // A minimum time and distance of 0 deliver every fix the provider reports.
            milocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, milocListener);
        }
    }
    public class MiLocationListener implements LocationListener
    {

        @Override
        public void onLocationChanged(Location loc) {
            // Coordinates are stored as decimal text through string concatenation. The next
            // request posts whatever value is stored here.
            lat=""+loc.getLatitude();
            lon=""+loc.getLongitude();
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            // Only a toast is shown; lat and lon keep their last values.
            Toast.makeText(tx, "Gps Desactivado", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Toast.makeText(tx, "Gps Activo", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }
}
