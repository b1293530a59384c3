/*
 * RecyclerView adapter for a contact list whose rows can be selected and searched. contactAl is
 * the full list that every search scans, and filterContactAl is the list that is displayed, bound
 * and clicked; both start as the same list. Each ModelContact stores its own selected state. Every
 * bind sets the row's checkbox from that state, so a click updates the model and then refreshes
 * the whole list. getFilter and setArrayList replace only the displayed list.
 */
package com.torreza.smssecurity.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torreza.smssecurity.R;
import com.torreza.smssecurity.model.ModelContact;

import java.util.ArrayList;

public class ContactPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private ArrayList<ModelContact> contactAl, filterContactAl;
    private Context ctx;
    public static boolean[] checked;
    public static boolean isClearAll;

    public ContactPickerAdapter(ArrayList<ModelContact> contactAl, Context ctx) {
        this.contactAl = contactAl;
        this.filterContactAl = contactAl;
        this.ctx = ctx;
    }

    @Override
    public @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.conatct_list_item, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
        ModelContact modelContact = filterContactAl.get(position);
        contactViewHolder.contactName.setText(modelContact.getContactName());
        contactViewHolder.contactNumber.setText(modelContact.getContactNumber());
        contactViewHolder.contactImage.setImageBitmap(modelContact.getContactImage());

        // Checked state comes from the model rather than the recycled view, so a reused row never
        // keeps the previous contact's tick.
        contactViewHolder.isSelected.setChecked(modelContact.isContactChecked());
        if (isClearAll) {
            contactViewHolder.isSelected.setChecked(modelContact.isContactChecked());
        } else {
            contactViewHolder.isSelected.setChecked(modelContact.isContactChecked());
        }

    }

    @Override
    public int getItemCount() {
        return filterContactAl.size();
    }

    /**
     * An out-of-range position yields a new empty ModelContact instead of throwing; for example,
     * position 5 on a three-item displayed list returns a fresh object.
     */
    public ModelContact getItem(int position) {

        if (filterContactAl.size() > position) {
            return filterContactAl.get(position);
        }
        return new ModelContact();
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView contactName, contactNumber;
        public CheckBox isSelected;
        public RelativeLayout layout;

        ImageView contactImage;

        ContactViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.contact_item_layout);
            contactName = view.findViewById(R.id.contact_name);
            contactNumber = view.findViewById(R.id.contact_number);
            contactImage = view.findViewById(R.id.contact_image);
            isSelected = view.findViewById(R.id.isSelected);

            isSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getLayoutPosition indexes the displayed list, so the contact toggled is the
                    // one shown in this row even while filtered. Filtered lists hold the same
                    // objects as contactAl, so the choice survives clearing the search.
                    ModelContact temp = filterContactAl.get(getLayoutPosition());

                    temp.setContactChecked(isSelected.isChecked());
                    notifyDataSetChanged();
                }
            });

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ModelContact modelContact = filterContactAl.get(getLayoutPosition());

                    // Tapping anywhere on the row toggles both the checkbox and the model, keeping
                    // them in step before the refresh rebinds every row.
                    if (isSelected.isChecked()) {
                        isSelected.setChecked(false);
                        modelContact.setContactChecked(false);
                    } else {
                        isSelected.setChecked(true);
                        modelContact.setContactChecked(true);
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Only the displayed list is replaced; searches still scan the list given to the constructor.
     */
    public void setArrayList(ArrayList<ModelContact> contactList) {
        filterContactAl = contactList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // values is null only when the query was nothing but whitespace, and in that case
                // the current display is kept unchanged.
                if (results.values != null) {
                    filterContactAl = (ArrayList<ModelContact>) results.values;
                    notifyDataSetChanged();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Matching ignores case: the query is lowercased here, and each name and number is
                // lowercased before a substring test, so AB matches a name containing ab.
                String searchString = constraint == null ? "" : constraint.toString().toLowerCase();
                // A null or empty query shows the full list again.
                if (constraint == null || constraint.length() == 0) {
                    results.count = contactAl.size();
                    results.values = contactAl;
                } else {
                    if (!TextUtils.isEmpty(searchString.trim())) {
                        ArrayList<ModelContact> filterList = new ArrayList<>();
                        for (ModelContact item : contactAl) {
                            if (item.getContactName().toLowerCase().contains(searchString) || item.getContactNumber().toLowerCase().contains(searchString)) {
                                filterList.add(item);
                            }
                        }
                        results.values = filterList;
                        results.count = filterList.size();
                    }
                }
                return results;
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Turns a selected result into display text; a contact becomes its name.
                return ((ModelContact) resultValue).getContactName();
            }
        };
    }
}
