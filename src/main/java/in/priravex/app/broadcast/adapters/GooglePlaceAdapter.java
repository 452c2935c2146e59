/*
 * Turns a list of Google places into rows that show each place's icon, name and vicinity, caching
 * the row views in a holder kept in the row's tag.
 */
package in.priravex.app.broadcast.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.priravex.app.R;
import in.priravex.app.retrofit.model.GooglePlace;

import java.util.ArrayList;

public class GooglePlaceAdapter extends BaseAdapter {


    private ArrayList<GooglePlace> places;
    private Context context;
    public GooglePlaceAdapter(Context c, ArrayList<GooglePlace> list) {
        this.places = list;
        this.context = c;
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Object getItem(int position) {
        return places.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GooglePlace googlePlace = places.get(position);
        // A holder is created on every call, but it is replaced below by the one read from the
        // tag.
        ViewHolder viewHolder = new ViewHolder();

        if (convertView == null) {

            // Inflating with parent and false takes layout parameters from the list without
            // attaching the row; the list attaches it itself.
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_google_place, parent, false);

            viewHolder.ivPlaceIcon = (ImageView) convertView.findViewById(R.id.ivPlaceIcon);
            viewHolder.tvPlaceName = (TextView) convertView.findViewById(R.id.tvPlaceName);
            viewHolder.tvPlaceAddress = (TextView) convertView.findViewById(R.id.tvPlaceAddress);

            convertView.setTag(viewHolder);
        }

        viewHolder = (ViewHolder) convertView.getTag();

        Picasso.with(context).load(googlePlace.getIcon()).into(viewHolder.ivPlaceIcon);
        // Appending an empty string turns the value into text; a null value would show as the word
        // null.
        viewHolder.tvPlaceName.setText(googlePlace.getName() + "");
        viewHolder.tvPlaceAddress.setText(googlePlace.getVicinity() + "");
        return convertView;
    }

    public class ViewHolder {
        private ImageView ivPlaceIcon;
        private TextView tvPlaceName;
        private TextView tvPlaceAddress;
    }
}
