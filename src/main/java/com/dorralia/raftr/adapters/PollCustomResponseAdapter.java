/*
 * Base for poll adapters that split poll options by author. setOriginalOptions keeps the current
 * user's own responses, setCustomResponses keeps everyone else's, and each replaces options with a
 * new list. If no message is set and the post author is one of the user's alias users, that
 * alias's responses count as the user's own. setMessage must be called before either setter for
 * this rule to change. Neither setter notifies the adapter, while setEditMode and
 * setPendingResponses redraw everything.
 */
package com.dorralia.raftr.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.dorralia.raftr.activities.MessageDetail;
import com.dorralia.raftr.api.entities.PollOptionRest;
import com.dorralia.raftr.api.entities.Profile;

import java.util.ArrayList;
import java.util.List;

public abstract class PollCustomResponseAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    protected List<PollOptionRest> pendingResponses;
    protected List<PollOptionRest> options;
    protected boolean editMode;
    protected MessageDetail message;

    /*
    Show only the custom responses of the current user
     */
    public void setOriginalOptions(List<PollOptionRest> options, Profile profile, Integer postAuthorPk) {
        this.options = new ArrayList<>();
        for (PollOptionRest option : options) {
            if (option.getAuthorPk().equals(profile.getPk())) {
                this.options.add(option);
            } else {
                // With a message attached, only options written by the profile itself are kept and
                // aliases are ignored.
                if (this.message != null) {
                    continue;
                }
                if (profile.getAliasUsers() == null || profile.getAliasUsers().isEmpty()) {
                    continue;
                }
                // Example: user pk 1 has alias pk 7 and postAuthorPk is 7. An option by author 7
                // is kept, and one by author 9 is dropped. An alias who is not the post author
                // never qualifies.
                for (Profile alias : profile.getAliasUsers()) {
                    if (postAuthorPk.equals(alias.getPk())) {
                        if (option.getAuthorPk().equals(alias.getPk())) {
                            this.options.add(option);
                            break;
                        }
                    }
                }
            }
        }
    }

    /*
    Keep only the custom responses of other users
     */
    public void setCustomResponses(List<PollOptionRest> options, Profile profile, Integer postAuthorPk) {
        this.options = new ArrayList<>();
        // The label lets the alias loop skip straight to the next option. With user 1, alias 7 and
        // post author 7, options by 1 and 7 are dropped and an option by 9 is kept.
        custom: for (PollOptionRest option : options) {
            if (!option.getAuthorPk().equals(profile.getPk())) {
                if (this.message == null) {
                    if (profile.getAliasUsers() == null || profile.getAliasUsers().isEmpty()) {
                        this.options.add(option);
                        continue;
                    }
                    for (Profile alias : profile.getAliasUsers()) {
                        if (postAuthorPk.equals(alias.getPk())) {
                            if (option.getAuthorPk().equals(alias.getPk()))  continue custom;
                        }
                    }
                    this.options.add(option);
                } else  {
                    this.options.add(option);
                }
            }
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public void setPendingResponses(List<PollOptionRest> pendingResponses) {
        this.pendingResponses = pendingResponses;
        notifyDataSetChanged();
    }

    public void setMessage(MessageDetail message) {
        this.message = message;
    }
}
