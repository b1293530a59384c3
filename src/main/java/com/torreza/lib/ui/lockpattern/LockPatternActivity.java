/*
 * Builds the whole screen in code and turns a run of cell taps into one string that callers store
 * or compare. Each tap goes through tap, which appends a "(row=r,clmn=c)" group to drawn and
 * colours the cell. Each confirm press takes a snapshot of drawn, resets the grid through clear,
 * and then acts by mode. In create mode firstDrawing carries the first drawing into the second
 * press, so the two presses must come in that order. In compare mode the snapshot must equal the
 * _Pattern extra exactly, character for character.
 */
package com.torreza.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The lock pattern screen: a 3 x 3 grid whose cells the user taps in order. _ActionCreatePattern
 * asks for a pattern twice and answers RESULT_OK with _Pattern and "pattern_order".
 * _ActionComparePattern checks a drawing against the _Pattern extra and answers RESULT_OK on a
 * match, RESULT_CANCELED on Cancel and RESULT_FORGOT_PATTERN on "Forgot pattern?".
 */
public class LockPatternActivity extends Activity {
    public static final String _ActionCreatePattern = "com.torreza.lib.ui.lockpattern.create_pattern";
    public static final String _ActionComparePattern = "com.torreza.lib.ui.lockpattern.compare_pattern";
    public static final String _Pattern = "com.torreza.lib.ui.lockpattern.pattern";
    /**
     * The value 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can tell the
     * three outcomes apart by code alone.
     */
    public static final int RESULT_FORGOT_PATTERN = 2;

    private static final int CELL_COLOR = Color.parseColor("#E0E0E0");
    private static final int DRAWN_COLOR = Color.parseColor("#5D4037");

    // The cells drawn so far, in order, as "(row=r,clmn=c)" groups
    private final StringBuilder drawn = new StringBuilder();
    /**
     * A cell's index is row * 3 + clmn; for example, row 1, clmn 2 is index 5, and its label reads
     * "6".
     */
    private final Button[] cells = new Button[9];
    private TextView message;
    private Button confirm;
    /**
     * Set once in onCreate from the intent action; any other action, including none, runs the
     * compare mode.
     */
    private boolean creating;
    // While creating: the first drawing, waiting for its confirmation
    private String firstDrawing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        creating = _ActionCreatePattern.equals(getIntent().getAction());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        message = new TextView(this);
        message.setTextSize(18);
        message.setText(creating ? "Draw a pattern: tap the dots in order, then Continue." : "Draw your pattern, then OK.");
        root.addView(message);
        for (int row = 0; row < 3; row++) {
            LinearLayout line = new LinearLayout(this);
            for (int clmn = 0; clmn < 3; clmn++) {
                // The loop counters change on each pass, so each listener captures its own final
                // copies of them.
                final int r = row, c = clmn;
                Button cell = new Button(this);
                // Labels run from 1 to 9 in reading order, which are the numbers the test helpers
                // tap.
                cell.setText(String.valueOf(row * 3 + clmn + 1));
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tap(r, c);
                    }
                });
                cells[row * 3 + clmn] = cell;
                // Width 0 with weight 1 splits each row into three equal cells, each 200 pixels
                // high.
                line.addView(cell, new LinearLayout.LayoutParams(0, 200, 1));
            }
            root.addView(line);
        }
        LinearLayout actions = new LinearLayout(this);
        actions.addView(button("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }));
        confirm = button(creating ? "Continue" : "OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        actions.addView(confirm);
        // "Forgot pattern?" exists only in compare mode, so RESULT_FORGOT_PATTERN never comes back
        // from create mode.
        if (!creating) {
            actions.addView(button("Forgot pattern?", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_FORGOT_PATTERN);
                    finish();
                }
            }));
        }
        root.addView(actions);
        // clear walks all nine cells, so it can run only after the loops above have filled the
        // array.
        clear();
        setContentView(root);
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    // A cell counts once; tapping it again changes nothing
    private void tap(int row, int clmn) {
        String cell = "(row=" + row + ",clmn=" + clmn + ")";
        // Repeated taps on a cell add nothing; for example, tapping 4, 5, 5, 6 records three
        // groups.
        if (drawn.indexOf(cell) < 0) {
            drawn.append(cell);
            cells[row * 3 + clmn].setBackgroundColor(DRAWN_COLOR);
            cells[row * 3 + clmn].setTextColor(Color.WHITE);
        }
    }

    private void clear() {
        drawn.setLength(0);
        for (Button cell : cells) {
            cell.setBackgroundColor(CELL_COLOR);
            cell.setTextColor(Color.BLACK);
        }
    }

    private void confirm() {
        String pattern = drawn.toString();
        // The grid is cleared before the outcome is chosen, so every retry starts blank.
        clear();
        if (pattern.isEmpty()) {
            message.setText("Tap at least one dot.");
        } else if (!creating) {
            // A missing extra reads as null, and no non-empty drawing equals null, so the match
            // then fails every time.
            if (pattern.equals(getIntent().getStringExtra(_Pattern))) {
                setResult(RESULT_OK);
                finish();
            } else {
                message.setText("Wrong pattern, try again.");
            }
        } else if (firstDrawing == null) {
            firstDrawing = pattern;
            message.setText("Draw the same pattern again, then Confirm.");
            confirm.setText("Confirm");
        } else if (firstDrawing.equals(pattern)) {
            Intent data = new Intent();
            data.putExtra(_Pattern, pattern);
            // Both extras carry the same string.
            data.putExtra("pattern_order", pattern);
            setResult(RESULT_OK, data);
            finish();
        } else {
            // A mismatch drops the first drawing, so the next press counts as a new first drawing.
            firstDrawing = null;
            message.setText("The two drawings differ. Draw a new pattern, then Continue.");
            confirm.setText("Continue");
        }
    }
}
