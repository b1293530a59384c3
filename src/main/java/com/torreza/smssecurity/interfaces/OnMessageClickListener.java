/*
 * Callback for a click on a view, passing that view and an int position.
 */
package com.torreza.smssecurity.interfaces;

import android.view.View;

public interface OnMessageClickListener {
    void onMessageClick(View view, int position);
}
