/*
 * RecyclerView adapter for the inbox list. Each row shows the contact's display name or raw
 * number, a message preview and a contact image, and unread rows get a grey background. Taps are
 * reported, with the row's position, to the OnMessageClickListener given to the constructor, and
 * the caller can resolve that position through getItem.
 */
package com.torreza.smssecurity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torreza.smssecurity.R;
import com.torreza.smssecurity.Utility.AppUtils;
import com.torreza.smssecurity.interfaces.OnMessageClickListener;
import com.torreza.smssecurity.model.ModelInbox;

import java.util.ArrayList;

public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<ModelInbox> messageListArray;
    private OnMessageClickListener listener;

    public MessageListAdapter(Context mContext, ArrayList<ModelInbox> messageListArray, OnMessageClickListener listener) {
        this.mContext = mContext;
        this.messageListArray = messageListArray;
        this.listener = listener;
    }

    @Override
    public @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.message_list_item, parent, false);
        return new MessageListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MessageListViewHolder messageListViewHolder = (MessageListViewHolder) holder;
        ModelInbox modelInbox = messageListArray.get(position);
        // An empty display name means none was found, so the raw number is shown and logged
        // instead.
        String displayName = AppUtils.getDisplayName(mContext, modelInbox.getContactNumber());
        messageListViewHolder.messageTo.setText(displayName.isEmpty() ? modelInbox.getContactNumber() : displayName);
        AppUtils.showLog(displayName.isEmpty() ? modelInbox.getContactNumber() : displayName);
        messageListViewHolder.messageContent.setText(modelInbox.getMessageContent());

        // The image is rebuilt from the stored contact string by AppUtils.stringToBitMap on every
        // bind.
        messageListViewHolder.contactImage.setImageBitmap(AppUtils.stringToBitMap(modelInbox.getContactUri()));

        if (modelInbox.isUnread()) {
            // Unread rows are shaded #cccccc, a light grey.
            messageListViewHolder.detail_layout.setBackgroundColor(Color.parseColor("#cccccc"));
        } else {
            // A recycled row may still carry the shading of an unread message.
            messageListViewHolder.detail_layout.setBackground(null);
        }
    }

    @Override
    public int getItemCount() {
        return messageListArray.size();
    }

    public ModelInbox getItem(int position) {
        return messageListArray.get(position);
    }

    class MessageListViewHolder extends RecyclerView.ViewHolder {
        TextView messageTo, messageContent;
        ImageView contactImage;
        RelativeLayout detail_layout;

        MessageListViewHolder(View view) {
            super(view);
            messageTo = view.findViewById(R.id.messageFrom);
            messageContent = view.findViewById(R.id.message);
            contactImage = view.findViewById(R.id.contact_image);
            detail_layout = view.findViewById(R.id.message_detail_layout);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, taps do nothing; the position passed on is the row's
                    // current layout position, which indexes messageListArray.
                    if (listener != null) {
                        listener.onMessageClick(v, getLayoutPosition());
                    }
                }
            });
        }
    }

    /**
     * Replaces the list reference without copying it and redraws every row.
     */
    public void setArrayList(ArrayList<ModelInbox> messageList) {
        messageListArray = messageList;
        notifyDataSetChanged();
    }

}
