/*
 * Spinner adapter over the fixed main_groups string array, drawn with the main_group_item layout.
 */
package ee.lanlerel.find.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ee.lanlerel.find.R;

public class GroupsAdapter extends ArrayAdapter<String>
{
    public GroupsAdapter(Context context)
    {
        super(context, R.layout.main_group_item, context.getResources().getStringArray(R.array.main_groups));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // ArrayAdapter binds the text first; then the background is cleared and only the right
        // padding is replaced, keeping the other three sides.
        View itemView = super.getView(position, convertView, parent);
        itemView.setBackgroundColor(Color.TRANSPARENT);
        itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(), itemView.getResources().getDimensionPixelSize(R.dimen.main_group_spinner_right_padding ), itemView.getPaddingBottom());
        return itemView;
    }

}
