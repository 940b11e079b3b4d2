/*
 * Shows FAQ entries as collapsible rows. Each bind fills title and answer through a cached
 * ViewHolder and leaves the row collapsed. A click on the row toggles the answer and swaps the
 * arrow icon. Expanded state exists only in the view, so it is lost when the row is rebound.
 */
package ee.lanlerel.find.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelderix.android.widget.BaseItemAdapter;

import ee.lanlerel.find.R;
import ee.lanlerel.find.domain.FaqItem;

public class FaqAdapter extends BaseItemAdapter<FaqItem> {
    public static final int DIVIDER_BACKGROUND_COLOR = Color.parseColor("#d7d7d6");

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewHolder viewHolder;
        // Inflates only when no recycled row is supplied; the holder kept in the tag saves
        // repeating the three lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.faq_expandable_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final FaqItem faqItem = getItem(position);

        viewHolder.title.setText(faqItem.title);
        viewHolder.textTextView.setText(faqItem.text);

        // Every bind resets the row to collapsed: the arrow icon and the hidden answer.
        viewHolder.expandButton.setImageResource(R.drawable.common_to_right_arrow_icon);
        viewHolder.textTextView.setVisibility(View.GONE);
        final ViewHolder finalViewHolder = viewHolder;
        // The listener is replaced on every bind and reads the answer's current visibility, not
        // stored state, to decide which way to toggle.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalViewHolder.textTextView.getVisibility() == View.VISIBLE) {
                    finalViewHolder.expandButton.setImageResource(R.drawable.common_to_right_arrow_icon);
                    finalViewHolder.textTextView.setVisibility(View.GONE);
                } else {
                    finalViewHolder.expandButton.setImageResource(R.drawable.common_to_down_arrow);
                    finalViewHolder.textTextView.setVisibility(View.VISIBLE);
                }
            }
        });

        return convertView;
    }

    /**
     * Caches a FAQ row's three child views once per inflated row.
     */
    static class ViewHolder {
        public final TextView title;
        public final ImageView expandButton;
        public final TextView textTextView;

        public ViewHolder(View convertView) {
            title = (TextView) convertView.findViewById(R.id.faq_expandable_item_title);
            expandButton = (ImageView) convertView.findViewById(R.id.faq_expandable_item_expand_button);
            textTextView = (TextView) convertView.findViewById(R.id.faq_expandable_item_text);
        }
    }
}
