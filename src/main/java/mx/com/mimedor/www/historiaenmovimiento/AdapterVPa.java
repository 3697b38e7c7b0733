/*
 * Builds carousel pages for a ViewPager as they are needed. instantiateItem inflates a page, sets
 * its name, starts loading its image from a URL, adds the page to the container and returns the
 * view itself as the page key. isViewFromObject matches that key by identity, and destroyItem
 * removes the same view.
 */
package mx.com.mimedor.www.historiaenmovimiento;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.snowdream.android.widget.SmartImageView;

import java.util.ArrayList;

/**
 * Carousel pages: one a place, its image from the uploads folder and its name; index i of both
 * lists describes the same place.
 */
public class AdapterVPa extends PagerAdapter {
    LayoutInflater layoutInflater;
    ArrayList img,nom;

    public AdapterVPa(Context context,ArrayList Img,ArrayList Nom) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        img=Img;
        nom=Nom;
    }

    @Override
    public int getCount() {
        // The page count comes from img alone, so nom needs at least as many entries, or
        // get(position) in instantiateItem throws.
        return img.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Passing the container with attachToRoot false gives the page the container's layout
        // params without attaching it; the addView below attaches it.
        View pagina = layoutInflater.inflate(R.layout.pagina, container, false);
        SmartImageView smartImage = (SmartImageView) pagina.findViewById(R.id.pima);
        ((TextView) pagina.findViewById(R.id.pnom)).setText(nom.get(position).toString());
        String url ="http://api-server.example/Wh/uploads/"+img.get(position).toString();
        smartImage.setImageUrl(url, new Rect());
        container.addView(pagina);
        return pagina;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
