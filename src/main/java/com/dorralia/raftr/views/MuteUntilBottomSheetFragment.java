/*
 * Shows a bottom sheet of mute durations and reports the chosen end time to a listener, as a
 * string from DataUtils.getTimestampString, together with the stored option key. onCreateView
 * inflates the layout and binds the mute-forever click. onViewCreated computes the labels and
 * click handlers for the relative and calendar-based options, and hides the ones that no longer
 * apply. Every choice calls the listener and then dismisses, while cancelling the sheet calls
 * onCancel instead. setCurrentOptionPk should run before the user picks, since the key is read
 * only when a click or cancel happens.
 */
package com.dorralia.raftr.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dorralia.raftr.R;
import com.dorralia.raftr.utils.DataUtils;

import java.util.Calendar;

/**
 * Bottom sheet offering mute duration options.
 */
public class MuteUntilBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Receives the result. muteUntil is null for mute forever, and raftPk is whatever
     * setCurrentOptionPk last stored.
     */
    public interface MuteUntilListener {
        void onMuteUntilOptionSelected(String muteUntil, String raftPk);

        void onCancel(String raftPk);
    }

    /**
     * Passed back unchanged with every callback, and stays null if setCurrentOptionPk is never
     * called.
     */
    private String currentOptionPk;
    private MuteUntilListener muteUntilListener;

    public MuteUntilBottomSheetFragment(MuteUntilListener muteUntilListener) {
        this.muteUntilListener = muteUntilListener;
    }

    /**
     * Used by the system when it recreates the sheet. With no listener, it closes at once.
     */
    public MuteUntilBottomSheetFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mute_until_bottom_sheet, container, false);

        // Binding attaches onMuteForeverClicked to mute_forever_container. The returned unbinder
        // is not kept.
        ButterKnife.bind(this, root);

        return root;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        if (muteUntilListener == null) {
            dismiss();
            return;
        }
        
        // One hour
        Calendar oneHour = Calendar.getInstance();
        oneHour.add(Calendar.HOUR, 1);
        // HOUR runs 0 to 11, so 0 is shown as 12. At 11:30 AM, adding one hour gives HOUR 0 with
        // PM, which reads 12:30 PM (1h).
        String oneHourString = String.format("%d:%02d %s (1h)", (oneHour.get(Calendar.HOUR) == 0 ? 12 : oneHour.get(Calendar.HOUR)), oneHour.get(Calendar.MINUTE), (oneHour.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM"));
        ViewGroup oneHourContainer = root.findViewById(R.id.mute_until_one_hour_container);
        TextView oneHourTitle = root.findViewById(R.id.mute_until_one_hour_title);
        // The one-hour and eight-hour end times are fixed when the sheet opens, not at tap time,
        // so the label and the timestamp sent always match.
        String oneHourTimestamp = DataUtils.getTimestampString(oneHour.getTime());
        
        oneHourTitle.setText(oneHourString);
        
        oneHourContainer.setOnClickListener(v -> {
            muteUntilListener.onMuteUntilOptionSelected(oneHourTimestamp, currentOptionPk);
            dismiss();
        });

        // Eight hours
        Calendar eightHours = Calendar.getInstance();
        eightHours.add(Calendar.HOUR, 8);
        String eightHoursString = String.format("%d:%02d %s (8h)", (eightHours.get(Calendar.HOUR) == 0 ? 12 : eightHours.get(Calendar.HOUR)), eightHours.get(Calendar.MINUTE), (eightHours.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM"));
        ViewGroup eightHoursContainer = root.findViewById(R.id.mute_until_eight_hours_container);
        TextView eightHoursTitle = root.findViewById(R.id.mute_until_eight_hours_title);
        String eightHoursTimestamp = DataUtils.getTimestampString(eightHours.getTime());
        
        eightHoursTitle.setText(eightHoursString);
        
        eightHoursContainer.setOnClickListener(v -> {
            muteUntilListener.onMuteUntilOptionSelected(eightHoursTimestamp, currentOptionPk);
            dismiss();
        });

        // this evening
        Calendar thisEvening = Calendar.getInstance();
        ViewGroup thisEveningContainer = root.findViewById(R.id.mute_until_this_evening_container);
        
        // The row is hidden from 8 PM (HOUR 8 with PM) until midnight. At 7:59 PM HOUR is 7, so
        // the row still shows.
        if (thisEvening.get(Calendar.HOUR) >= 8 && thisEvening.get(Calendar.AM_PM) == Calendar.PM) {
            thisEveningContainer.setVisibility(View.GONE);
        } else {
            thisEveningContainer.setOnClickListener(v -> {
                // Built when tapped, so the end is 20:00 on the day of the tap.
                Calendar evening = Calendar.getInstance();
                // HOUR is the 12-hour field, so 8 with AM_PM set to PM means 20:00.
                evening.set(Calendar.HOUR, 8);
                evening.set(Calendar.MINUTE, 0);
                evening.set(Calendar.SECOND, 0);
                evening.set(Calendar.AM_PM, Calendar.PM);
                muteUntilListener.onMuteUntilOptionSelected(DataUtils.getTimestampString(evening.getTime()), currentOptionPk);
                dismiss();
            });
        }

        // tomorrow
        ViewGroup tomorrowContainer = root.findViewById(R.id.mute_until_tomorrow_container);
        tomorrowContainer.setOnClickListener(v -> {
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.set(Calendar.HOUR, 8);
            tomorrow.set(Calendar.MINUTE, 0);
            tomorrow.set(Calendar.SECOND, 0);
            tomorrow.set(Calendar.AM_PM, Calendar.AM);
            // Today is set to 8:00 AM before a day is added, so a tap at 11 PM on the last day of
            // a month gives 8:00 AM on the first of the next month.
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            muteUntilListener.onMuteUntilOptionSelected(DataUtils.getTimestampString(tomorrow.getTime()), currentOptionPk);
            dismiss();
        });

        // this weekend
        Calendar thisWeekend = Calendar.getInstance();
        ViewGroup thisWeekendContainer = root.findViewById(R.id.mute_until_this_weekend_container);

        // Only offered Monday to Friday; on Saturday or Sunday the row is hidden.
        if (thisWeekend.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || thisWeekend.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            thisWeekendContainer.setVisibility(View.GONE);
        } else {
            thisWeekendContainer.setOnClickListener(v -> {
                Calendar weekend = Calendar.getInstance();
                weekend.set(Calendar.HOUR, 8);
                weekend.set(Calendar.MINUTE, 0);
                weekend.set(Calendar.SECOND, 0);
                weekend.set(Calendar.AM_PM, Calendar.AM);
                // Setting DAY_OF_WEEK moves to Saturday of the calendar's current week, at 8:00
                // AM.
                weekend.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                muteUntilListener.onMuteUntilOptionSelected(DataUtils.getTimestampString(weekend.getTime()), currentOptionPk);
                dismiss();
            });
        }

        // next week
        ViewGroup nextWeekContainer = root.findViewById(R.id.mute_until_next_week_container);
        nextWeekContainer.setOnClickListener(v -> {
            Calendar nextWeek = Calendar.getInstance();
            nextWeek.set(Calendar.HOUR, 8);
            nextWeek.set(Calendar.MINUTE, 0);
            nextWeek.set(Calendar.SECOND, 0);
            nextWeek.set(Calendar.AM_PM, Calendar.AM);
            nextWeek.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            // The calendar first moves to Monday of the current week at 8:00 AM and then one week
            // ahead. On a Wednesday, Monday is two days back, so the end is the following Monday.
            nextWeek.add(Calendar.WEEK_OF_YEAR, 1);
            muteUntilListener.onMuteUntilOptionSelected(DataUtils.getTimestampString(nextWeek.getTime()), currentOptionPk);
            dismiss();
        });

    }

    @OnClick(R.id.mute_forever_container)
    public void onMuteForeverClicked() {
        // A null end time means mute with no end.
        muteUntilListener.onMuteUntilOptionSelected(null, currentOptionPk);
        dismiss();
    }

    /**
     * Runs when the user cancels the sheet, for example with back or an outside tap. The dismiss
     * calls in the option handlers do not trigger it.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        muteUntilListener.onCancel(currentOptionPk);
    }

    public void setCurrentOptionPk(String currentOptionPk) {
        this.currentOptionPk = currentOptionPk;
    }
}
