/*
 * Builds a popup menu at run time. addActionItem appends one TextView per ActionItem to a single
 * LinearLayout held by a focusable PopupWindow, and show drops that window below an anchor view. A
 * tap on an item first notifies the listener, then closes the popup unless the item is sticky. The
 * listener field is read at tap time, so it can be set before or after items are added.
 */
package com.torreza.smssecurity.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torreza.smssecurity.ActionItem;

/**
 * A popup of action items shown at a tapped view. A tap on an item reports its position and
 * action id to the OnActionItemClickListener.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private Context context;
    private PopupWindow window;
    private LinearLayout track;
    private OnActionItemClickListener itemClickListener;

    public QuickAction(Context context) {
        this.context = context;
        track = new LinearLayout(context);
        track.setBackgroundColor(Color.WHITE);
        // The background drawable and the outside-touchable flag together let a touch outside the
        // popup close it.
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem item) {
        // pos is the child count before this add, so items are numbered 0, 1, 2 in the order they
        // are added; nothing removes items, so the numbers stay fixed.
        final int pos = track.getChildCount();
        TextView view = new TextView(context);
        view.setText(item.getTitle());
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 16, 24, 16);
        // The icon is drawn above the title; a null icon leaves the item as text only.
        view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(QuickAction.this, pos, item.getActionId());
                }
                // The listener runs before the dismiss, so it still sees the popup showing.
                if (!item.isSticky()) {
                    dismiss();
                }
            }
        });
        track.addView(view);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnDismissListener(final OnDismissListener listener) {
        // Each call replaces the window's earlier dismiss listener; only the last one set runs.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                listener.onDismiss();
            }
        });
    }

    public void show(View anchor) {
        window.showAsDropDown(anchor);
    }

    public void dismiss() {
        window.dismiss();
    }
}
