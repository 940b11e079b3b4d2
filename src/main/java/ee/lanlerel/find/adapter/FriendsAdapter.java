/*
 * Lists Permission records as expandable rows. Each row shows photo and name, a red marker when
 * either direction is pending, an incoming section driven by followerStatus, an outgoing section
 * driven by friendStatus, and an SMS switch. User actions go to the OnPermissionChangedListener;
 * the adapter itself changes only the item's SMS flag and the per-position expansion flags in
 * openedItems. addItems rebuilds openedItems, so items are added before rows are requested.
 */
package ee.lanlerel.find.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import ee.lanlerel.find.R;
import ee.lanlerel.find.domain.Permission;
import ee.lanlerel.find.view.RoundedLoaderImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FriendsAdapter extends BaseAdapter {
    /**
     * Items in display order; only addItems grows the list, and getItemId returns each item's id.
     */
    private final List<Permission> items;
    private final OnPermissionChangedListener onPermissionChangedListener;
    /**
     * Size passed to each photo load.
     */
    private final int imageViewSize;
    /**
     * Expanded flag per position, rebuilt to the item count by addItems; getView reads it so a
     * recycled row shows the state of its new position.
     */
    private boolean[] openedItems;

    public FriendsAdapter(int imageViewSize, OnPermissionChangedListener onPermissionChangedListener) {
        this.onPermissionChangedListener = onPermissionChangedListener;
        this.items = new ArrayList<>();
        this.imageViewSize = imageViewSize;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Permission getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return getItem(position).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.settings_friends_list_item, viewGroup, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Resources res = viewGroup.getResources();

        // Expansion comes from openedItems rather than the recycled view, so a row keeps its state
        // while scrolling.
        if (openedItems[position]) {
            viewHolder.expandableLayout.setVisibility(View.VISIBLE);
            viewHolder.expandButton.setImageResource(R.drawable.common_to_down_arrow);
        } else {
            viewHolder.expandableLayout.setVisibility(View.GONE);
            viewHolder.expandButton.setImageResource(R.drawable.common_to_right_arrow_icon);
        }

        final ViewHolder finalViewHolder = viewHolder;
        // The toggle writes back to openedItems at the position captured for this bind; replacing
        // the listener on each bind keeps a recycled row from updating its old position.
        viewHolder.expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalViewHolder.expandableLayout.getVisibility() == View.VISIBLE) {
                    finalViewHolder.expandableLayout.setVisibility(View.GONE);
                    finalViewHolder.expandButton.setImageResource(R.drawable.common_to_right_arrow_icon);
                    openedItems[position] = false;
                } else {
                    finalViewHolder.expandableLayout.setVisibility(View.VISIBLE);
                    finalViewHolder.expandButton.setImageResource(R.drawable.common_to_down_arrow);
                    openedItems[position] = true;
                }
            }
        });

        //---------------------------------Name---------------------------------------------------
        viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimensionPixelSize(R.dimen.settings_friends_user_name_text_size));

        final Permission item = getItem(position);
        // Tapping the name area hands the whole item to the listener.
        viewHolder.nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPermissionChangedListener.onNameClicked(item);
            }
        });
        viewHolder.name.setText(item.name);

        //--------------------------------Photo---------------------------------------------------
        viewHolder.photo.loadImage(item.photoPath, imageViewSize);

        //-----------------------------SMS switch-------------------------------------------------
        viewHolder.smsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The check stops reports when the switch is set to the value the item already
                // holds, including the setChecked call below. A real toggle reports the msisdn and
                // new state, then stores it on the item so the next bind shows it.
                if (item.smsNotificationEnabled != isChecked) {
                    onPermissionChangedListener.onSmsNotifyStatusChanged(item.msisdn, isChecked);
                    item.smsNotificationEnabled = isChecked;
                }
            }
        });
        // The listener is replaced before setChecked, so a recycled switch never fires the
        // previous item's listener with this item's value.
        viewHolder.smsSwitch.setChecked(item.smsNotificationEnabled);

        //---------------------------------Status indicator---------------------------------------------------
        if (item.friendStatus == Permission.Status.PENDING || item.followerStatus == Permission.Status.PENDING) {
            // Red when either the incoming or outgoing relation is pending; the transparent branch
            // clears a marker left on a recycled row.
            viewHolder.statusIndicator.setBackgroundColor(Color.parseColor("#ea0000"));
        } else {
            viewHolder.statusIndicator.setBackgroundColor(Color.TRANSPARENT);
        }

        //---------------------------------Incoming layout---------------------------------------------------
        if (item.followerStatus == Permission.Status.ACCEPTED) {
            // Accepted incoming relation: the SMS switch is shown and only decline is offered,
            // reporting the item's id.
            viewHolder.incomingLayout.setVisibility(View.VISIBLE);
            viewHolder.switchLayout.setVisibility(View.VISIBLE);
            viewHolder.incomingExplanationTextView.setText(R.string.settings_friends_accepted_incoming_request_hint);
            // Hidden here and shown again in the pending branch, so recycled rows always get the
            // right state.
            viewHolder.incomingAllowButton.setVisibility(View.GONE);
            viewHolder.incomingDeclineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPermissionChangedListener.onDeclined(item.id);
                }
            });

        } else if (item.followerStatus == Permission.Status.PENDING) {
            // Pending incoming request: allow and decline are both shown and the switch is hidden;
            // allow reports the msisdn, decline the id.
            viewHolder.incomingLayout.setVisibility(View.VISIBLE);
            viewHolder.switchLayout.setVisibility(View.GONE);
            viewHolder.incomingExplanationTextView.setText(R.string.settings_friends_pending_incoming_request_hint);
            viewHolder.incomingAllowButton.setVisibility(View.VISIBLE);
            viewHolder.incomingAllowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPermissionChangedListener.onAccepted(item.msisdn);
                }
            });

            viewHolder.incomingDeclineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPermissionChangedListener.onDeclined(item.id);
                }
            });
        } else {
            // Any other follower status hides both the incoming section and the switch.
            viewHolder.incomingLayout.setVisibility(View.GONE);
            viewHolder.switchLayout.setVisibility(View.GONE);
        }

        //---------------------------------Outgoing layout---------------------------------------------------
        if (item.friendStatus == Permission.Status.ACCEPTED) {
            // Accepted outgoing relation: an unfollow action reporting the id, plus the triggers
            // button.
            viewHolder.outgoingLayout.setVisibility(View.VISIBLE);
            viewHolder.outgoingExplanationTextView.setText(R.string.settings_friends_accepted_outgoing_request_hint);
            viewHolder.outgoingDeclineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPermissionChangedListener.onUnfollow(item.id);
                }
            });
            viewHolder.triggersButton.setVisibility(View.VISIBLE);
            viewHolder.triggersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPermissionChangedListener.onTriggersClicked(item);
                }
            });
        } else if (item.friendStatus == Permission.Status.PENDING) {
            // Pending outgoing request can be withdrawn through onUnfollow; the triggers button is
            // shown only for ACCEPTED.
            viewHolder.outgoingLayout.setVisibility(View.VISIBLE);
            viewHolder.outgoingExplanationTextView.setText(R.string.settings_friends_pending_outgoing_request_hint);
            viewHolder.outgoingDeclineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPermissionChangedListener.onUnfollow(item.id);
                }
            });
            viewHolder.triggersButton.setVisibility(View.GONE);
        } else {
            // Any other friend status hides the outgoing section and the triggers button.
            viewHolder.outgoingLayout.setVisibility(View.GONE);
            viewHolder.triggersButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Appends instead of replacing, then allocates openedItems for the new total, which collapses
     * every row. For example, 3 items with row 1 open plus 2 more gives 5 flags, all false.
     */
    public void addItems(List<Permission> items) {
        this.items.addAll(items);
        this.openedItems = new boolean[this.items.size()];
        Arrays.fill(this.openedItems, false);
        notifyDataSetChanged();
    }

    /**
     * Row callbacks: accept and SMS changes name the entry by msisdn, decline and unfollow by id,
     * and triggers and name clicks receive the whole Permission.
     */
    public static interface OnPermissionChangedListener {
        public void onAccepted(String msisdn);

        public void onDeclined(long id);

        public void onSmsNotifyStatusChanged(String msisdn, boolean isEnabled);

        public void onUnfollow(long id);

        public void onTriggersClicked(Permission item);

        public void onNameClicked(Permission item);
    }

    /**
     * Caches a friends row's child views once per inflation.
     */
    static class ViewHolder {
        final View statusIndicator;
        final RoundedLoaderImageView photo;
        final TextView name;
        final View nameLayout;
        final ImageButton expandButton;
        final View expandableLayout;
        final View triggersButton;

        //-----------------------Incoming layout---------------------------
        final View incomingLayout;
        final TextView incomingExplanationTextView;
        final View incomingAllowButton;
        final View incomingDeclineButton;
        //----------------------Outgoing Layout----------------------------
        final View outgoingLayout;
        final TextView outgoingExplanationTextView;
        final View outgoingDeclineButton;
        //------------------------Switch layout---------------------------
        final View switchLayout;
        final CompoundButton smsSwitch;

        ViewHolder(View view) {
            statusIndicator = view.findViewById(R.id.settings_friends_list_item_status_indicator);
            photo = (RoundedLoaderImageView) view.findViewById(R.id.settings_friends_list_item_photo);
            name = (TextView) view.findViewById(R.id.settings_friends_list_item_name);
            nameLayout = view.findViewById(R.id.settings_friends_list_item_name_layout);
            triggersButton = view.findViewById(R.id.settings_friends_list_item_triggers_button);
            expandButton = (ImageButton) view.findViewById(R.id.settings_friends_list_item_expand_button);
            expandableLayout = view.findViewById(R.id.settings_friends_list_item_expandable_layout);
            //----------------------Incoming layout----------------------
            incomingLayout = view.findViewById(R.id.settings_friends_list_item_incoming_layout);
            incomingExplanationTextView = (TextView) view.findViewById(R.id.settings_friends_list_item_incoming_explanation);
            incomingAllowButton = view.findViewById(R.id.settings_friends_incoming_allow_button);
            incomingDeclineButton = view.findViewById(R.id.settings_friends_incoming_decline_button);
            //----------------------Outgoing Layout----------------------
            outgoingLayout = view.findViewById(R.id.settings_friends_list_item_outgoing_layout);
            outgoingExplanationTextView = (TextView) view.findViewById(R.id.settings_friends_list_item_outgoing_explanation);
            outgoingDeclineButton = view.findViewById(R.id.settings_friends_outgoing_decline_button);
            //------------------------Switch layout---------------------------
            switchLayout = view.findViewById(R.id.settings_friends_list_item_switch_layout);
            // The SMS switch is looked up inside switchLayout, so it has to be a descendant of
            // that layout.
            smsSwitch = (CompoundButton) switchLayout.findViewById(R.id.settings_friends_list_item_sms_switch);
        }
    }
}
