/*
 * Turns parallel lists of place names, descriptions, distances and image file names into list
 * rows. The list that fills the rows is passed in by the calling fragment. getCount takes the row
 * count from the image list only. getView inflates a new row on every call, writes the name, a
 * shortened description and the distance, and starts loading the row's image from a URL built from
 * the image file name.
 */
package mx.com.mimedor.www.historiaenmovimiento;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.snowdream.android.widget.SmartImageView;

import java.util.ArrayList;

public class adapter extends BaseAdapter {
    Context con;
    LayoutInflater layoutInflater;
    TextView Nombre,Descripcion,distancia;
    SmartImageView smartImage;
    /**
     * The constructor stores references to the caller's lists, so when a fragment clears or
     * refills those same lists, this adapter reads the new contents.
     */
    ArrayList nom,des,img,dis;


    public adapter(Context context,ArrayList Nom,ArrayList Des,ArrayList Dis,ArrayList Img) {
        con = context;
        layoutInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        nom=Nom;
        des=Des;
        img=Img;
        dis=Dis;
    }

    @Override
    public int getCount() {
        // The row count comes from img alone, so nom, des and dis must each hold at least as many
        // entries, or getView throws IndexOutOfBoundsException.
        return img.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so scrolling inflates a fresh row layout for every position
        // shown.
        ViewGroup viewGroup = (ViewGroup)layoutInflater.inflate(R.layout.model, null);
        Nombre=(TextView) viewGroup.findViewById(R.id.tnom);
        Descripcion=(TextView) viewGroup.findViewById(R.id.tdes);
        smartImage=(SmartImageView) viewGroup.findViewById(R.id.ima);
        distancia=(TextView) viewGroup.findViewById(R.id.disM);

        Nombre.setText(nom.get(position).toString());
        // Preview of the description: at most the first 80 characters
        String descripcion=des.get(position).toString();
        // The ellipsis is added in every case: a 120-character description shows its first 80
        // characters plus "...", and a 30-character one shows in full plus "...".
        String resumen=descripcion.substring(0, Math.min(80, descripcion.length()))+"...";
        distancia.setText("Dist.Aprox:"+dis.get(position).toString()+" km.");


        Descripcion.setText(resumen);

        String url ="http://api-server.example/Wh/uploads/"+img.get(position).toString();
        // The bounds are read from a row that was just inflated and has not been laid out yet.
        Rect rect = new Rect(smartImage.getLeft(), smartImage.getTop(), smartImage.getRight(), smartImage.getBottom());
        smartImage.setImageUrl(url, rect);
        return viewGroup;
    }
}
