/*
 * Shows Trigger items as rows with a name and an on/off switch, and reports row taps and switch
 * changes to an OnTriggerClickListener. The adapter itself is the change listener for each switch
 * and finds the affected trigger through the switch's tag. For that reason, each bind must update
 * the tag before it sets the checked state.
 */
package ee.lanlerel.find.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelderix.android.widget.BaseItemAdapter;

import ee.lanlerel.find.R;
import ee.lanlerel.find.domain.Trigger;

public class ProfileTriggersAdapter extends BaseItemAdapter<Trigger> implements CompoundButton.OnCheckedChangeListener {

    private final OnTriggerClickListener onTriggerClickListener;

    public ProfileTriggersAdapter(OnTriggerClickListener onTriggerClickListener) {
        this.onTriggerClickListener = onTriggerClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_trigger_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

            holder.triggerSwitch.setOnCheckedChangeListener(this);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Trigger item = getItem(position);
        holder.name.setText(item.name);
        // The tag is set before setChecked so that, when a recycled switch flips to this item's
        // state, onCheckedChanged reads this trigger rather than the one the row showed earlier.
        holder.triggerSwitch.setTag(item); // "remember what trigger is related to this CompoundButton".
        holder.triggerSwitch.setChecked(item.enabled);

        holder.triggerSwitch.setOnCheckedChangeListener(this);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTriggerClickListener.onClick(item);
            }
        });
        return convertView;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        Trigger item = (Trigger) compoundButton.getTag();
        // Only changes that differ from the stored state are reported, so the
        // setChecked(item.enabled) call made while binding is ignored. For example, if enabled is
        // false and the user turns the switch on, isChecked is true and
        // onTriggerCheckedChanged(id, true) is sent.
        if (item.enabled != isChecked) onTriggerClickListener.onTriggerCheckedChanged(item.id, isChecked);
    }

    public interface OnTriggerClickListener {
        void onClick(Trigger trigger);
        void onTriggerCheckedChanged(long id, boolean checked);
    }

    private static class ViewHolder {

        public final TextView name;
        public final CompoundButton triggerSwitch;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.profile_trigger_item_name);
            triggerSwitch = (CompoundButton) view.findViewById(R.id.profile_trigger_item_switch);
        }
    }
}
