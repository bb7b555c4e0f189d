/*
 * Shows a month grid in a RecyclerView with one cell per entry of the day-number array. It
 * highlights today's cell and marks any day on which a post's event starts. Tapping a marked day
 * posts an OnEventMarkClicked with that day number on the bus inherited from BaseRaftrAdapter.
 * Matching compares only the day of month, so the days, the events and the hasToday flag must all
 * describe the same month.
 */
package com.dorralia.raftr.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorralia.raftr.R;
import com.dorralia.raftr.api.entities.Event;
import com.dorralia.raftr.api.entities.Post;
import com.dorralia.raftr.base.BaseRaftrAdapter;
import com.dorralia.raftr.events.OnEventMarkClicked;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarAdapter extends BaseRaftrAdapter {

    /**
     * Day-of-month numbers, one per cell in display order; its length is the item count.
     */
    private int[] days;
    private List<Post> events;
    private Context context;
    /**
     * When true, the cell whose number equals the device's current day of month gets the
     * calendar_today colour.
     */
    private boolean hasToday;

    public CalendarAdapter(int[] dates, List<Post> events, Context context, boolean hasToday) {
        this.days = dates;
        this.events = events;
        this.context = context;
        this.hasToday = hasToday;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.date.setText(String.valueOf(days[position]));
        // Holders are recycled, so the layout's own background is restored first. Without this, a
        // cell that once showed today would keep the highlight after being rebound to another day.
        viewHolder.container.setBackground(viewHolder.defaultBackground);
        if (hasToday) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            if (days[position] == calendar.get(Calendar.DAY_OF_MONTH)) {viewHolder.container.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.calendar_today)));}
        }
        // The listener is replaced or cleared on every bind, so a recycled cell never keeps a
        // previous day's click target.
        if (hasEvent(days[position])) {
            viewHolder.event.setVisibility(View.VISIBLE);
            viewHolder.container.setOnClickListener(view -> newBus.post(new OnEventMarkClicked(days[position])));
        } else {
            viewHolder.event.setVisibility(View.GONE);
            viewHolder.container.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() { return days.length; }

    /**
     * Returns true at the first post whose event starts on the given day of month, read in the
     * device's default time zone. Posts without an event are skipped, and an empty list gives
     * false. Month and year are ignored, so day 5 matches an event on the 5th of any month.
     */
    private boolean hasEvent(int day) {
        for (Post post : events) {
            Event event = post.getEvent();
            if (event != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(event.getStartDate());
                if (day == calendar.get(Calendar.DAY_OF_MONTH)) {return true;}
            }
        }
        return false;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.calendar_item_date) TextView date;
        @BindView(R.id.calendar_item_has_events) ImageView event;
        @BindView(R.id.calendar_item_container) ConstraintLayout container;
        Drawable defaultBackground;

        public ViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
            // Captured once so onBindViewHolder can reset to it.
            defaultBackground = container.getBackground();
        }
    }
}
