/*
 * Finds places in a chosen state in two steps. When the view is created, obtenerd fetches the
 * state names and fills the spinner. Pressing the ir image copies the selected state and calls
 * obten. obten posts that state with the current coordinates, refills six parallel lists and sets
 * a new row adapter. A GPS listener keeps overwriting lat and lon between the two steps. Tapping a
 * row sends its fields to Detalles.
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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;

public class pueblosmFragment extends Fragment {
    View view;
    /**
     * estado is copied from the spinner selection when ir is pressed and sent to the server under
     * the key "estado".
     */
    String lat,lon,estado;
    Context tx;
    /**
     * Lugares collects the state names from the first reply, and lug is the array copy handed to
     * the spinner's adapter.
     */
    ArrayList Lugares =new ArrayList();
    Spinner lugares; ImageView ir;
    String[] lug;
    ListView lv;
    ArrayList Nom =new ArrayList();
    ArrayList Des =new ArrayList();
    ArrayList Img =new ArrayList();
    ArrayList Lat =new ArrayList();
    ArrayList Lon =new ArrayList();
    ArrayList Dis =new ArrayList();
    /**
     * The same instance is registered in Location() and removed in onDestroyView.
     */
    LocationListener milocListener = new MiLocationListener();
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.pueblosm_layout,container,false);
        lat=getArguments().getString("latitud");
        lon=getArguments().getString("longitud");
        tx = container.getContext();
        getActivity().setTitle("Pueblos Magicos");
        lugares = (Spinner) view.findViewById(R.id.lugar_sp);
        ir=(ImageView) view.findViewById(R.id.ir_pm);
        Location();
        // obtenerd runs before lv is assigned. That is fine because obtenerd only touches the
        // spinner, and obten, which uses lv, can only run after a click.
        obtenerd();
        lv=(ListView) view.findViewById(R.id.lv_pm);
        // One Intent is reused for every tap, and each tap overwrites all five extras.
        final Intent detalle=new Intent(tx,Detalles.class);
        ir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing before the state list arrives, because the spinner has no
                // selected item yet.
                if (lugares.getSelectedItem()!=null){
                    estado=lugares.getSelectedItem().toString();
                    obten();
                }
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                detalle.putExtra("nombre",Nom.get(i).toString());
                detalle.putExtra("descripcion",Des.get(i).toString());
                // These are the place's coordinates from the reply, not the device's lat and lon
                // fields.
                detalle.putExtra("latitud",Lat.get(i).toString());
                detalle.putExtra("longitud",Lon.get(i).toString());
                detalle.putExtra("distancia",Dis.get(i).toString());
                startActivity(detalle);
            }
        });

        return view;
    }

    public void obtenerd(){
        // Clearing first keeps a repeated call from showing each state twice.
        Lugares.clear();
        final ProgressDialog progressDialog = new ProgressDialog(tx);
        progressDialog.setMessage("cargando datos...");
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        String url = "http://api-server.example/Wh/obtenerL.php";


        // The state list request carries no parameters.
        client.post(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    // Dismissed here on a 200 reply and in onFailure on an error; another 2xx status
                    // leaves it up.
                    progressDialog.dismiss();
                    try {
                        JSONArray jsonArray = new JSONArray(new String(responseBody, "UTF-8"));
                        for(int i=0;i<jsonArray.length();i++){
                            // Each object must have "nombre_estado", or getString throws into the
                            // catch below and the spinner keeps no adapter.
                            Lugares.add(jsonArray.getJSONObject(i).getString("nombre_estado"));
                        }
                        // The array is sized to the list, so toArray fills it directly. The
                        // spinner shows the names in reply order and selects the first one, so a
                        // reply of two states gives two items with the first selected.
                        lug=(String[])Lugares.toArray(new String[Lugares.size()]);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                                (tx, android.R.layout.simple_expandable_list_item_1, lug);
                        lugares.setAdapter(adapter);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                Toast.makeText(tx, "Error al cargar datos", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void obten(){
        // Only the place lists are cleared here. The state list in Lugares and the spinner stay as
        // they are.
        Nom.clear();
        Des.clear();
        Img.clear();
        Lat.clear();
        Lon.clear();
        Dis.clear();
        // The old adapter still points at these lists, so it is told they are empty and the rows
        // disappear until the reply arrives.
        if (lv.getAdapter()!=null) ((adapter) lv.getAdapter()).notifyDataSetChanged();
        final ProgressDialog progressDialog = new ProgressDialog(tx);
        progressDialog.setMessage("cargando datos...");
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        String url = "http://api-server.example/Wh/obtenerPM.php";
        RequestParams parametros = new RequestParams();
        // lat and lon are whatever the listener last stored, or the argument values if no fix has
        // come yet.
        parametros.put("latitud", lat);
        parametros.put("longitud", lon);
        parametros.put("estado", estado);

        client.post(url,parametros , new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    // Dismissed here on a 200 reply and in onFailure on an error; another 2xx status
                    // leaves it up.
                    progressDialog.dismiss();
                    try {
                        JSONArray jsonArray = new JSONArray(new String(responseBody, "UTF-8"));
                        // A missing key in any object throws into the catch below, which leaves
                        // the rows added so far and sets no new adapter.
                        for (int i = 0; i < jsonArray.length(); i++) {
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
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // After a failure the lists stay empty from the clearing at the start of obten.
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
        // Fine or coarse permission is enough to register for GPS updates. Without either, lat and
        // lon keep the argument values.
        if (ActivityCompat.
                checkSelfPermission(tx
                        , android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat.
                checkSelfPermission(tx,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            milocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, milocListener);
        }
    }
    public class MiLocationListener implements LocationListener
    {

        @Override
        public void onLocationChanged(Location loc) {
            // The device position is stored as decimal text for the next call to obten.
            lat=""+loc.getLatitude();
            lon=""+loc.getLongitude();
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            // Only a toast is shown; the last known coordinates stay in use.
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
