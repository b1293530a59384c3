/*
 * RecyclerView adapter that shows one conversation as chat rows, built from each message's
 * millisecond timestamp, type flag, address and text. For each row it makes a bold time label from
 * the month, day and hour:minute, using Yesterday or Today when the local date matches. It then
 * shows either the received or the sent panel with the text formatted as HTML. setArrayList swaps
 * the backing list and redraws all rows.
 */
package com.torreza.smssecurity.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torreza.smssecurity.R;
import com.torreza.smssecurity.model.ModelConversation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context ctx;
    private ArrayList<ModelConversation> messageListArray;

    public ConversationAdapter(Context ctx, ArrayList<ModelConversation> messageListArray) {
        this.ctx = ctx;
        this.messageListArray = messageListArray;
    }

    @Override
    public @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.conversation_child, parent, false);
        return new ConversationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ConversationViewHolder mViewHolder = (ConversationViewHolder) holder;
        ModelConversation mModelConversation = messageListArray.get(position);
        Date date = new Date();
        // getMessageDate must hold epoch milliseconds as digits; any other text makes
        // Long.parseLong throw NumberFormatException.
        date.setTime(Long.parseLong(mModelConversation.getMessageDate()));
        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTimeInMillis(date.getTime());
        // Date.toString has the form weekday month day hh:mm:ss zone year. So token 1 is the month
        // abbreviation, token 2 the day and token 3 the time, whose first two parts give hour and
        // minute in the default time zone.
        String[] month_day = date.toString().split(" ");
        String[] time = month_day[3].split(":");

        String temp = "<b>" + (month_day[1] + " " + month_day[2]) + " , " + time[0] + ":" + time[1] + "</b>";

        // One day back is 1000*60*60*24 = 86,400,000 ms, which still fits in an int.
        Date yesterday = new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
        Date today = new Date(System.currentTimeMillis());

        Calendar previousCalendar = Calendar.getInstance(), todayCalendar = Calendar.getInstance();
        previousCalendar.setTimeInMillis(yesterday.getTime());
        todayCalendar.setTimeInMillis(today.getTime());
        // Yesterday is tested before today; a message from neither day keeps the month-and-day
        // label built above.
        if (isSameDay(messageCalendar, previousCalendar)) {
            temp = "<b>Yesterday , " + time[0] + ":" + time[1] + "</b>";
        } else if (isSameDay(messageCalendar, todayCalendar)) {
            temp = "<b>Today ," + time[0] + ":" + time[1] + "</b>";
        }

        // Only type 1 uses the received panel, labelled with the escaped address; any other value
        // is shown as sent by Me. The other panel is hidden every time because rows are recycled.
        if (mModelConversation.getMessageType().equals("1")) {
            mViewHolder.sent.setVisibility(View.GONE);
            mViewHolder.received.setVisibility(View.VISIBLE);
            mViewHolder.receivedMessageContent.setText(Html.fromHtml(temp + " , <b>" + escape(mModelConversation.getAddress()) + "</b>:<br><br>" + escape(mModelConversation.getMessage()) + "<br>"));
        } else {
            mViewHolder.sent.setVisibility(View.VISIBLE);
            mViewHolder.received.setVisibility(View.GONE);
            mViewHolder.sentMessageContent.setText(Html.fromHtml(temp + " , <b>" + "Me" + "</b>:<br><br>" + escape(mModelConversation.getMessage()) + "<br>"));
        }

    }

    /**
     * Compares only calendar year and day of year, so two instants on the same local date match
     * whatever their times.
     */
    private static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    // message text is shown as HTML, so markup in it must not be interpreted
    private static String escape(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    @Override
    public int getItemCount() {
        return messageListArray.size();
    }

    public ModelConversation getItem(int position) {
        return messageListArray.get(position);
    }

    class ConversationViewHolder extends RecyclerView.ViewHolder {
        TextView receivedMessageDate, receivedMessageContent;
        TextView sentMessageDate, sentMessageContent;
        LinearLayout received, sent;

        ConversationViewHolder(View view) {
            super(view);
            received = view.findViewById(R.id.received);
            sent = view.findViewById(R.id.sent);
            receivedMessageDate = view.findViewById(R.id.received_date);
            receivedMessageContent = view.findViewById(R.id.received_message);
            sentMessageDate = view.findViewById(R.id.sent_date);
            sentMessageContent = view.findViewById(R.id.sent_message);
        }
    }

    public void setArrayList(ArrayList<ModelConversation> conversationList) {
        messageListArray = conversationList;
        notifyDataSetChanged();
    }
}
