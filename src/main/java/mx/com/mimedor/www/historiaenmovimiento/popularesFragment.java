/*
 * Lists popular places as soon as the view is created. It registers a GPS listener and then at
 * once posts the coordinates taken from the fragment arguments. The JSON reply refills six
 * parallel lists, which feed both the list view and a view pager with a circle indicator. Later
 * GPS fixes only overwrite lat and lon, because no other call here sends a new request. Tapping a
 * row sends that row's fields to Detalles.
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
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;

public class popularesFragment extends Fragment {
    View view;
    String lat,lon;
    Context tx;
    ViewPager viewPager; CircleIndicator indicator;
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
        view=inflater.inflate(R.layout.populares_layout,container,false);
        lat=getArguments().getString("latitud");
        lon=getArguments().getString("longitud");
        // lv is looked up before obtenerd runs, because the response handler sets lv's adapter.
        lv=(ListView) view.findViewById(R.id.lvlugar);
        tx = container.getContext();
        getActivity().setTitle("Lugares Populares");
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        indicator = (CircleIndicator) view.findViewById(R.id.indicator);
        final Intent detalle=new Intent(tx,Detalles.class);
        // The fix arrives asynchronously, so the request started on the next line uses the
        // coordinates from the arguments.
        Location();
        obtenerd();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // These are the place's own coordinates and distance from the reply, read by the
                // tapped row's index.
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

    public void obtenerd(){
        // The lists are cleared with no adapter notify. A reply then rebuilds both adapters over
        // the refilled lists.
        Nom.clear();
        Des.clear();
        Img.clear();
        Lat.clear();
        Lon.clear();
        Dis.clear();
        final ProgressDialog progressDialog = new ProgressDialog(tx);
        progressDialog.setMessage("cargando datos...");
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        // Unlike the nearby search, this request sends no radius, only the device coordinates.
        String url = "http://api-server.example/Wh/obtenerPop.php";
        RequestParams parametros = new RequestParams();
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
                        // Each object needs all six keys. A missing key throws into the catch
                        // below, which only logs, so neither adapter is replaced.
                        JSONArray jsonArray = new JSONArray(new String(responseBody, "UTF-8"));
                        for(int i=0;i<jsonArray.length();i++){
                            Nom.add(jsonArray.getJSONObject(i).getString("nombre"));
                            Des.add(jsonArray.getJSONObject(i).getString("descripcion"));
                            Img.add(jsonArray.getJSONObject(i).getString("imagen"));
                            Lat.add(jsonArray.getJSONObject(i).getString("latitud"));
                            Lon.add(jsonArray.getJSONObject(i).getString("longitud"));
                            Dis.add(jsonArray.getJSONObject(i).getString("distancia"));
                        }

                        lv.setAdapter(new adapter(tx, Nom, Des, Dis, Img));
                        // The pager is given the same Img and Nom lists that feed the list rows.
                        viewPager.setAdapter(new AdapterVPa(tx,Img,Nom));
                        // The indicator is attached only after the pager has its adapter.
                        indicator.setViewPager(viewPager);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request leaves the lists empty and both views without new adapters.
                progressDialog.dismiss();
                Toast.makeText(tx, "Error al cargar datos", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // This unregisters the listener so GPS fixes stop once the view is destroyed.
        super.onDestroyView();
        ((LocationManager)tx.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(milocListener);
    }
    public void Location() {
        LocationManager milocManager =
                (LocationManager)tx.getSystemService(Context.LOCATION_SERVICE);
        // Fine or coarse permission is enough. Without either, no updates are requested and the
        // argument coordinates stay in use.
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
            // Only the stored text changes; nothing here re-runs obtenerd with the new position.
            lat=""+loc.getLatitude();
            lon=""+loc.getLongitude();
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            // Only a toast is shown; the last known coordinates remain in lat and lon.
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
