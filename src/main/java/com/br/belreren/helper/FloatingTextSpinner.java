/*
 * Any adapter given to the spinner is wrapped in HintAdapter, which puts the hint at position 0
 * and shifts every wrapped item up by one; the listener wrapper undoes that shift. onDraw draws
 * the hint and the error in extra space that the constructor adds to the top and bottom padding.
 * setHint and setError only store the text and request a redraw, so either can change at any time.
 */
package com.br.belreren.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * A Spinner whose first row is the hint. The hint floats above once an item is chosen and an
 * error text shows below. Selection positions count the hint row (item i is at i + 1), while the
 * item-selected listener gets item positions, -1 for the hint.
 */
public class FloatingTextSpinner extends Spinner {
    private String hint, error;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float textSize;

    public FloatingTextSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 sp converted to pixels for the current screen, e.g. 24 px at density 2 with the
        // default font scale.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        paint.setTextSize(textSize);
        // The top and bottom gaps are each 1.5 text heights, 36 px in that example, which leaves
        // room for the hint line above and the error line below.
        int gap = (int) (textSize * 1.5f);
        setPadding(getPaddingLeft(), getPaddingTop() + gap, getPaddingRight(), getPaddingBottom() + gap);
        // Spinner is a ViewGroup, and a ViewGroup skips onDraw by default; without this call the
        // hint and error would never be drawn.
        setWillNotDraw(false);
    }

    public void setHint(String hint) {
        this.hint = hint;
        invalidate();
    }

    public void setError(String error) {
        this.error = error;
        invalidate();
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // The adapter given here is wrapped, so getAdapter returns the wrapper, whose positions
        // are one higher than the wrapped adapter's.
        super.setAdapter(new HintAdapter(adapter));
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        // A null listener is passed through without wrapping, since the wrapper would call into
        // null.
        if (listener == null) {
            super.setOnItemSelectedListener(null);
            return;
        }
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The hint row arrives as -1 and item i arrives as i. The id is the wrapper's id,
                // which equals the unshifted position.
                listener.onItemSelected(parent, view, position - 1, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Position 0 is the hint row, so the floating hint shows only once a real item is chosen.
        // Drawing its baseline at textSize keeps it inside the top gap.
        if (hint != null && getSelectedItemPosition() > 0) {
            paint.setColor(Color.GRAY);
            canvas.drawText(hint, getPaddingLeft(), textSize, paint);
        }
        if (error != null) {
            paint.setColor(Color.RED);
            // The error's baseline sits a third of a text height above the bottom edge, which
            // keeps it inside the bottom gap.
            canvas.drawText(error, getPaddingLeft(), getHeight() - textSize / 3, paint);
        }
    }

    private class HintAdapter extends BaseAdapter {
        private SpinnerAdapter adapter;

        HintAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 returns the hint string itself rather than an item of the wrapped
            // adapter.
            return position == 0 ? hint : adapter.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0)
                return hintView(android.R.layout.simple_spinner_item, parent);
            // A recycled hint row carries this adapter as its tag and uses the hint layout, so it
            // is not handed to the wrapped adapter. The wrapped adapter gets null instead and
            // builds its own view.
            return adapter.getView(position - 1, convertView == null || convertView.getTag() == this ? null : convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (position == 0)
                return hintView(android.R.layout.simple_spinner_dropdown_item, parent);
            return adapter.getDropDownView(position - 1, convertView == null || convertView.getTag() == this ? null : convertView, parent);
        }

        private View hintView(int layout, ViewGroup parent) {
            TextView view = (TextView) LayoutInflater.from(getContext()).inflate(layout, parent, false);
            view.setText(hint);
            view.setTextColor(Color.GRAY);
            // The tag marks this view as a hint row for the recycling checks in getView and
            // getDropDownView.
            view.setTag(this);
            return view;
        }
    }
}
