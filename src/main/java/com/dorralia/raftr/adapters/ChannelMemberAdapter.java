/*
 * Lists the members of a raft or a chat channel, each row with name, rank badge, avatar, online
 * dot and an options button. A member that has a raft rank is handled as a raft member, and
 * otherwise as a channel member. That choice decides which badge shows and who may see options.
 * Taps on the avatar, name or row post ProfileClicked, and taps on options post
 * MemberOptionsClicked with the member's restricted flag. Both use the bus and raftrData from
 * BaseRaftrAdapter. setMyRank should be called before binding for the raft option rules to apply.
 */
package com.dorralia.raftr.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorralia.raftr.R;
import com.dorralia.raftr.adapters.viewholders.ChannelMemberViewHolder;
import com.dorralia.raftr.api.entities.Profile;
import com.dorralia.raftr.api.entities.Raft;
import com.dorralia.raftr.base.BaseRaftrAdapter;
import com.dorralia.raftr.events.MemberOptionsClicked;
import com.dorralia.raftr.events.ProfileClicked;
import com.dorralia.raftr.utils.KtImageUtilsKt;
import com.dorralia.raftr.utils.StatusChoices;

import java.util.List;

public class ChannelMemberAdapter extends BaseRaftrAdapter {

    private final Context context;
    private final List<Profile> members;
    private final List<Profile> restrictedMembers;
    private final boolean isAdmin;
    /**
     * The viewing user's raft rank; while it is null, raft members never get an options button.
     */
    private Raft.UserRank myRank;

    public ChannelMemberAdapter(Context context, List<Profile> members, List<Profile> restrictedMembers, boolean isAdmin) {
        this.context = context;
        this.members = members;
        this.restrictedMembers = restrictedMembers;
        this.isAdmin = isAdmin;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_member_item, parent, false);
        return new ChannelMemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChannelMemberViewHolder viewHolder = (ChannelMemberViewHolder) holder;
        Profile member = members.get(position);
        viewHolder.name.setText(member.getName());
        if (member.getRaftRank() != null) { // RAFT
            if (member.isAdminForCurrentRaft()) { // only show admins of the current raft
                viewHolder.status.setVisibility(View.VISIBLE);
                viewHolder.status.setText(member.getRaftRank().toString());
            } else viewHolder.status.setVisibility(View.GONE);
        } else { // CHANNEL
            if (member.getChatRank() != null && !member.getChatRank().equals(StatusChoices.MEMBER)) {
                viewHolder.status.setVisibility(View.VISIBLE);
                viewHolder.status.setText(member.getChatRank().toString());
            } else viewHolder.status.setVisibility(View.GONE);
        }
        // getProfileImage() is used without a check, so every member needs an image object even
        // when it has no URL. An empty or null URL falls back to the placeholder drawable.
        String profileUrl = member.getProfileImage().getUrl();
        if (!TextUtils.isEmpty(profileUrl))  {
            KtImageUtilsKt.loadUsingSharp(profileUrl, viewHolder.profileImage, R.dimen.sharp_square_thumbnail_size, context);
        } else {
            viewHolder.profileImage.setImageResource(R.drawable.placeholder_profile);
        }
        if (member.isOnline()) viewHolder.presence.setVisibility(View.VISIBLE);
        else viewHolder.presence.setVisibility(View.GONE);

        viewHolder.profileImage.setOnClickListener(view -> newBus.post(new ProfileClicked(member.getPk(), member.getName(), member.getProfileImage().getUrl())));
        viewHolder.name.setOnClickListener(view -> newBus.post(new ProfileClicked(member.getPk(), member.getName(), member.getProfileImage().getUrl())));
        // Options start hidden and are shown only by the rules below; this reset also stops a
        // recycled row from keeping an earlier row's button. Leaders and co-leaders may act on
        // anyone but a leader. Curators may act only on curators and members, and any other rank
        // gets nothing. For example, a co-leader viewing a curator sees options, while a curator
        // viewing a co-leader does not.
        viewHolder.options.setVisibility(View.GONE);
        if (myRank != null && member.getRaftRank() != null) { // Raft group
            switch(myRank) {
                case LEADER:
                case CO_LEADER:
                    if (!member.getRaftRank().equals(Raft.UserRank.LEADER))  viewHolder.options.setVisibility(View.VISIBLE);
                    break;
                case CURATOR:
                    if (member.getRaftRank().equals(Raft.UserRank.CURATOR)
                            || member.getRaftRank().equals(Raft.UserRank.MEMBER))  viewHolder.options.setVisibility(View.VISIBLE);
                    break;
            }
        } else if (isAdmin && member.getChatRank() != null) { // Chat group
            if (!member.getChatRank().equals(StatusChoices.LEADER) && !member.getChatRank().equals(StatusChoices.INVITEE))
                viewHolder.options.setVisibility(View.VISIBLE);
        }
        // The viewer's own row never shows options, whatever the rank rules decided above.
        if (member.getPk().equals(raftrData.getOwnProfile().getPk())) viewHolder.options.setVisibility(View.GONE);
        viewHolder.options.setOnClickListener(view -> newBus.post(new MemberOptionsClicked(member, isMemberRestricted(member.getPk()))));
        viewHolder.itemView.setOnClickListener(view -> newBus.post(new ProfileClicked(member.getPk(), member.getName(), member.getProfileImage().getUrl())));
    }

    @Override
    public int getItemCount() { return members.size(); }

    /**
     * Appends to the list given to the constructor, so that list must be mutable, and the whole
     * list is then redrawn.
     */
    public void add(List<Profile> members) {
        this.members.addAll(members);
        notifyDataSetChanged();
    }

    public void setMyRank(Raft.UserRank myRank) { this.myRank = myRank; }

    /**
     * Linear scan by pk; a null or empty restricted list means nobody is restricted.
     */
    private boolean isMemberRestricted(Integer id) {
        if (restrictedMembers == null || restrictedMembers.isEmpty()) return false;
        for (Profile member : restrictedMembers) {
            if (member.getPk().equals(id)) return true;
        }
        return false;
    }
}
