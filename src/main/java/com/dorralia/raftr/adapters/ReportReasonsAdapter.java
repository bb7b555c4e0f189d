/*
 * A single-choice list of report reasons shown as radio buttons, with the first reason chosen by
 * default. A tap on the row or on its radio button stores that row's position and redraws the list
 * so only that row stays checked. getSelectedReason returns the chosen text.
 */
package com.dorralia.raftr.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorralia.raftr.R;

import java.util.List;

public class ReportReasonsAdapter extends RecyclerView.Adapter<ReportReasonsAdapter.ReasonViewHolder> {

    private final List<String> reasons;
    /**
     * Position in reasons; it starts at 0, so getSelectedReason on an empty list throws
     * IndexOutOfBoundsException.
     */
    private int selectedIndex = 0;

    public ReportReasonsAdapter(List<String> reasons) { this.reasons = reasons; }

    @NonNull
    @Override
    public ReasonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ReasonViewHolder(inflater.inflate(R.layout.item_report_reason, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ReasonViewHolder holder, int position) {
        holder.selected.setChecked(selectedIndex == position);
        holder.reason.setText(reasons.get(position));
    }

    @Override
    public int getItemCount() { return reasons.size(); }

    public String getSelectedReason() { return reasons.get(selectedIndex); }

    public class ReasonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @BindView(R.id.reason_rb) RadioButton selected;
        @BindView(R.id.reason_label) TextView reason;

        public ReasonViewHolder(@NonNull View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
        }

        @OnClick(R.id.reason_rb)
        public void onRadioClicked(RadioButton view) { onClick(view); }

        @Override
        public void onClick(View view) {
            selectedIndex = getAdapterPosition();
            // A full redraw is what unchecks the previously chosen button, since checked state is
            // set only in onBindViewHolder.
            notifyDataSetChanged();
        }
    }
}
