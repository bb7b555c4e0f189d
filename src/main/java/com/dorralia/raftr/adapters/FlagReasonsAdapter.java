/*
 * Shows a plain list of flag reason strings. Tapping a reason hands its text, together with the
 * content type given at construction, to OnReasonClickListener.startSubmissionActivity. The
 * adapter keeps no selection state, and every tap goes straight to the listener.
 */
package com.dorralia.raftr.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorralia.raftr.R;
import com.dorralia.raftr.views.OnReasonClickListener;

import java.util.List;

public class FlagReasonsAdapter extends RecyclerView.Adapter<FlagReasonsAdapter.ReasonViewHolder> {

    private final List<String> reasons;
    /**
     * Passed unchanged with every tap so the listener knows what kind of content is being flagged.
     */
    private final String contentType;
    private final OnReasonClickListener onReasonClickListener;

    public FlagReasonsAdapter(List<String> reasons, String contentType, OnReasonClickListener listener) {
        this.reasons = reasons;
        this.contentType = contentType;
        this.onReasonClickListener = listener;
    }

    @NonNull
    @Override
    public ReasonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ReasonViewHolder(inflater.inflate(R.layout.item_flag_reason, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ReasonViewHolder holder, int position) {
        holder.reasonName.setText(reasons.get(position));
    }

    @Override
    public int getItemCount() { return reasons.size(); }

    public class ReasonViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.reason_name) TextView reasonName;

        ReasonViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Reads the tapped view's current text rather than looking up reasons by position. It
         * therefore reports whatever onBindViewHolder last set on this recycled holder.
         */
        @OnClick(R.id.reason_name)
        public void onClick(TextView view) {
            onReasonClickListener.startSubmissionActivity(view.getText().toString(), contentType);
        }
    }
}
