/*
 * Shows one expandable row per UserTriggers entry: the user's photo and name, an arrow button, and
 * a collapsible area that lists that user's triggers, each with a name and a switch. Expansion
 * state lives in openedItems and is indexed by list position, so its length must match the item
 * count. The clearAndAddAll overrides size it before the base adapter receives the items. Every
 * bind rebuilds the trigger area from scratch, and switch changes reach the OnClickListener
 * through onCheckedChanged, with the trigger id taken from the switch's tag.
 */
package ee.lanlerel.find.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelderix.android.widget.BaseItemAdapter;

import ee.lanlerel.find.R;
import ee.lanlerel.find.domain.Trigger;
import ee.lanlerel.find.domain.UserTriggers;
import ee.lanlerel.find.view.RoundedLoaderImageView;

import java.util.Arrays;
import java.util.Collection;

public class SettingsTriggersAdapter extends BaseItemAdapter<UserTriggers> implements CompoundButton.OnCheckedChangeListener{

    public static final int DIVIDER_BACKGROUND_COLOR = Color.parseColor("#d7d7d6");
    private final int userImageSize;
    private final OnClickListener onClickListener;
    /**
     * Holds one flag per position, true when that row is expanded. It starts empty, so getView
     * depends on clearAndAddAll having sized it for the current items.
     */
    private boolean[] openedItems = new boolean[0];

    public SettingsTriggersAdapter(int userImageSize, OnClickListener onClickListener) {
        this.userImageSize = userImageSize;
        this.onClickListener = onClickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.trigger_expandable_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Restores the stored expansion state, because a recycled row may still show another
        // position's state.
        if (openedItems[position]) {
            holder.expandButton.setImageResource(R.drawable.common_to_down_arrow);
            holder.triggersLayout.setVisibility(View.VISIBLE);
        } else {
            holder.expandButton.setImageResource(R.drawable.common_to_right_arrow_icon);
            holder.triggersLayout.setVisibility(View.GONE);
        }

        final UserTriggers item = getItem(position);
        holder.image.loadImage(item.photoPath, userImageSize);
        holder.name.setText(item.userName);

        holder.userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onUserClicked(item);
            }
        });
        // This copy is held in a final local so that the click listener below can use it.
        final ViewHolder finalHolder = holder;
        holder.expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles based on the current visibility and records the result in openedItems,
                // so the state survives scrolling and later rebinds of this position.
                if (finalHolder.triggersLayout.getVisibility() == View.VISIBLE) {
                    finalHolder.expandButton.setImageResource(R.drawable.common_to_right_arrow_icon);
                    finalHolder.triggersLayout.setVisibility(View.GONE);
                    openedItems[position] = false;
                } else {
                    finalHolder.expandButton.setImageResource(R.drawable.common_to_down_arrow);
                    finalHolder.triggersLayout.setVisibility(View.VISIBLE);
                    openedItems[position] = true;
                }
            }
        });
        // Clears the trigger rows added by this view's previous bind, then adds a divider one
        // pixel high that spans the full width, placed before the trigger rows.
        holder.triggersLayout.removeAllViews();
        View dividerView = new View(context);
        dividerView.setBackgroundColor(DIVIDER_BACKGROUND_COLOR);
        holder.triggersLayout.addView(dividerView, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        for (final Trigger trigger: item.triggers) {
            View triggerView = inflater.inflate(R.layout.settings_trigger_item, holder.triggersLayout, false);
            TextView nameView = (TextView) triggerView.findViewById(R.id.settings_trigger_item_name);
            nameView.setText(trigger.name);
            CompoundButton triggerSwitch = (CompoundButton) triggerView.findViewById(R.id.settings_trigger_item_switch);
            // Each trigger row is freshly inflated, so its switch has no listener yet when
            // setChecked runs, and binding does not report a state change.
            triggerSwitch.setChecked(trigger.enabled);
            // Stores the id as a Long, which onCheckedChanged unboxes to report the change.
            triggerSwitch.setTag(trigger.id);
            triggerSwitch.setOnCheckedChangeListener(this);
            triggerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onTriggerClicked(item.userName, trigger);
                }
            });
            holder.triggersLayout.addView(triggerView);
        }
        return convertView;
    }

    @Override
    public void clearAndAddAll(UserTriggers[] items) {
        // Unlike the collection overload, this array overload always resets every row to
        // collapsed.
        openedItems = new boolean[items.length];
        Arrays.fill(openedItems, false);
        super.clearAndAddAll(items);
    }

    @Override
    public void clearAndAddAll(Collection<UserTriggers> items) {
        // A collection of the same size keeps the current flags, so expanded rows stay open across
        // a refresh, while a different size resets every row to collapsed. For example, with 3
        // items and position 1 open, a reload with 3 items keeps position 1 open, but a reload
        // with 4 items closes all rows.
        if(items.size() != openedItems.length) {
            openedItems = new boolean[items.size()];
            Arrays.fill(openedItems, false);
        }
        super.clearAndAddAll(items);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        onClickListener.onStateChanged((Long) compoundButton.getTag(), isChecked);
    }

    public interface OnClickListener {
        void onTriggerClicked(String name, Trigger trigger);
        void onUserClicked(UserTriggers userTriggers);
        void onStateChanged(long id, boolean state);
    }

    static class ViewHolder {

        public final View userLayout;
        public final RoundedLoaderImageView image;
        public final TextView name;
        public final ImageButton expandButton;
        public final ViewGroup triggersLayout;

        public ViewHolder(View view) {
            userLayout = view.findViewById(R.id.trigger_expandable_item_user_layout);
            image = (RoundedLoaderImageView) view.findViewById(R.id.trigger_expandable_item_photo);
            name = (TextView) view.findViewById(R.id.trigger_expandable_item_username);
            expandButton = (ImageButton) view.findViewById(R.id.trigger_expandable_item_expand_button);
            triggersLayout = (ViewGroup) view.findViewById(R.id.trigger_expandable_item_triggers_layout);
        }
    }
}
