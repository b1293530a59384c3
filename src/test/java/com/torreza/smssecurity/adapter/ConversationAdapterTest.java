/*
 * Tests how ConversationAdapter binds a row. bind wraps one message in a single-item list, creates
 * a holder with a FrameLayout parent and view type 0, binds position 0 and returns the row view.
 * The test then checks which bubble is shown and the label text for today, yesterday and an older
 * date.
 */
package com.torreza.smssecurity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torreza.smssecurity.AppTest;
import com.torreza.smssecurity.R;
import com.torreza.smssecurity.model.ModelConversation;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class ConversationAdapterTest extends AppTest {

    private View bind(long date, String type, String text) {
        ModelConversation message = new ModelConversation();
        message.setMessage(text);
        message.setMessageDate(String.valueOf(date));
        message.setMessageType(type);
        message.setAddress("5550101");
        ArrayList<ModelConversation> list = new ArrayList<>();
        list.add(message);
        ConversationAdapter adapter = new ConversationAdapter(app, list);
        // View type 0 is passed for every message, so the bubble is chosen during binding from the
        // message type.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void labelsTodayYesterdayOrTheDateAndPicksTheBubbleByType() {
        long now = System.currentTimeMillis();
        // Expected times use the HH:mm pattern with Locale.US.
        String time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(now));
        View today = bind(now, "1", "<b>hi</b>");
        assertEquals(View.VISIBLE, today.findViewById(R.id.received).getVisibility());
        assertEquals(View.GONE, today.findViewById(R.id.sent).getVisibility());
        // Type 1 shows the received bubble labelled with the address; Today has no space before
        // its comma while Yesterday has one, and the body's tags appear as plain characters.
        assertEquals("Today ," + time + " , 5550101:\n\n<b>hi</b>\n", text(today, R.id.received_message));

        // A message 24 hours back with type 2 shows the sent bubble, labelled Me.
        View yesterday = bind(now - 24 * 60 * 60 * 1000L, "2", "ok");
        assertEquals(View.GONE, yesterday.findViewById(R.id.received).getVisibility());
        assertEquals("Yesterday , " + time + " , Me:\n\nok\n", text(yesterday, R.id.sent_message));

        // 400 days back falls past yesterday, so the label is month, day and time, for example Jan
        // 05 , 14:30; type 6 also goes to the sent bubble.
        long old = now - 400L * 24 * 60 * 60 * 1000;
        String label = new SimpleDateFormat("MMM dd , HH:mm", Locale.US).format(new Date(old));
        assertEquals(label + " , Me:\n\nold\n", text(bind(old, "6", "old"), R.id.sent_message));
    }
}
