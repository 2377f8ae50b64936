/*
 * Feeds a RecyclerView drawer whose position 0 is a profile header and whose later positions show
 * the Menu items shifted by one. getItemViewType picks the kind, onCreateViewHolder inflates the
 * matching layout, and the ViewHolder records that kind in Holderid, which onBindViewHolder checks
 * to fill either a menu row or the header. The header reads the user's name, email and picture
 * from Config on every bind.
 */
package com.br.belreren;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.main_app.R;
import com.br.belreren.model.Menu;

import java.util.List;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

    private List<Menu> menuItens;
    private String name;
    private String email;
    private int profile;
    private String profilePicture;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    Context context;

    /**
     * Only Titles and cxt are used; the other arguments are ignored, and the user fields are
     * loaded from Config instead.
     */
    MyAdapter(List<Menu> Titles, String Email, String Name, int Profile, Context cxt, String Background) {
        menuItens = Titles;
        name = Config.getUserName(cxt);
        email = Config.getUserEmail(cxt);
        profile = Config.getProfile(cxt);
        profilePicture = Config.getProfileString(cxt);
        context = cxt;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false);   //Inflating drawer item
            return new ViewHolder(view, viewType, context);
        } else if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
            return new ViewHolder(view, viewType, context);
        }
        // Only the two types returned by getItemViewType reach this method.
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder.Holderid == 1) {

            // Subtracts one for the header, so position 3 shows menuItens.get(2).
            Menu tempMenuItem = menuItens.get(position - 1);

            holder.textView.setText(tempMenuItem.getDisplayName());
            holder.imageView.setImageBitmap(Config.getPic(tempMenuItem.getIcon()));

            // Hidden first because a recycled holder may still show the badge of an earlier item.
            holder.txtBadge.setVisibility(View.GONE);

            if (tempMenuItem.getBadge() != null) {
                holder.txtBadge.setVisibility(View.VISIBLE);
                holder.txtBadge.setText(tempMenuItem.getBadge());
            }

        } else {
            // Read again on each bind so a picture changed after the adapter was built is shown;
            // an empty string falls back to the default icon.
            profilePicture = Config.getProfileString(this.context);
            if (!profilePicture.isEmpty()) {
                holder.profile.setImageBitmap(Config.getPic(profilePicture));
            } else
                holder.profile.setImageResource(R.drawable.profile_icon);

            holder.Name.setText(Config.getUserName(this.context));
            holder.email.setText(Config.getUserEmail(this.context));
        }
    }

    @Override
    public int getItemCount() {
        // One extra position for the header, so an empty menu list still shows it.
        return menuItens.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        //Declaring items viewholder

        TextView textView;
        ImageView imageView;
        TextView txtBadge;

        TextView Name;
        TextView email;
        ImageView profile;
        /**
         * 1 for a menu row and 0 for the header, set in the constructor below.
         */
        int Holderid;
        Context contxt;


        public ViewHolder(View itemView, int ViewType, Context cxt) {
            super(itemView);
            contxt = cxt;
            itemView.setClickable(true);

            if (ViewType == TYPE_ITEM) {
                textView = itemView.findViewById(R.id.rowText);
                imageView = itemView.findViewById(R.id.rowIcon);
                txtBadge = itemView.findViewById(R.id.textOne);
                // Dims every menu icon to 54% opacity.
                imageView.setAlpha(0.54f);
                Holderid = 1;

            } else {

                Name = itemView.findViewById(R.id.name);
                email = itemView.findViewById(R.id.email);
                profile = itemView.findViewById(R.id.circleView);
                Holderid = 0;
            }
        }
    }

}
