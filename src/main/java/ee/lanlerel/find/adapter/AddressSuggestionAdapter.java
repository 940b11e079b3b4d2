/*
 * Supplies address suggestions, each a text with coordinates, for an autocomplete field. Once at
 * least three characters are typed, the filter fetches suggestions through AddressHelper on the
 * filter's worker thread and drops entries without usable text. publishResults then replaces the
 * adapter's items. getView shows each entry's text, with a divider on every row but the first.
 */
package ee.lanlerel.find.adapter;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pelderix.android.util.Logger;
import com.pelderix.android.widget.BaseItemAdapter;

import ee.lanlerel.find.App;
import ee.lanlerel.find.R;
import ee.lanlerel.find.exception.WebServiceException;
import ee.lanlerel.find.util.AddressHelper;

import java.util.ArrayList;
import java.util.List;

public class AddressSuggestionAdapter extends BaseItemAdapter<Pair<String, LatLng>> implements Filterable
{

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        if (view == null)
        {
            // Rows are inflated only when no recycled view is offered.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.autocomplete_item, parent, false);
        }

        Pair<String, LatLng> suggestion = getItem(position);

        TextView textView = (TextView) view.findViewById(R.id.autocomplete_item_text);
        textView.setText(suggestion.first);

        if (position == 0)
        { //Hide divider for the first item
            view.findViewById(R.id.autocomplete_item_divider).setVisibility(View.INVISIBLE);
        }
        else
        {
            // A recycled row may have been position 0, so the divider is made visible again
            // explicitly.
            view.findViewById(R.id.autocomplete_item_divider).setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public Filter getFilter()
    {
        return filter;
    }

    /**
     * Single filter instance returned by every getFilter call.
     */
    final Filter filter = new AddressSuggestionsFilter();
    /**
     * Serialises suggestion lookups so at most one runs at a time.
     */
    private final Object mLock = new Object();
    /**
     * Shared zero-length result for null, short or failed queries, handed to clearAndAddAll in
     * publishResults.
     */
    private final ArrayList<Pair<String, LatLng>> emptyList = new ArrayList<>(0);

    private class AddressSuggestionsFilter extends Filter
    {

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults results = new FilterResults();
            if (constraint != null)
            {
                List<Pair<String, LatLng>> filtered;
                // Queries under three characters skip the lookup: "ab" yields an empty list, "abc"
                // triggers a request.
                if (constraint.length() < 3)
                {
                    filtered = emptyList;
                }
                else
                {
                    // The query is lowercased before the lookup.
                    String filterVal = constraint.toString().toLowerCase();
                    synchronized (mLock)
                    {
                        try
                        {
                            filtered = AddressHelper.getAddressSuggestions(App.getInstance(), filterVal);
                            // Iterating over a copy lets entries be removed from filtered without
                            // disturbing the loop; entries whose text is null or the literal
                            // "null" are dropped.
                            ArrayList<Pair<String, LatLng>> tmp = new ArrayList<>(filtered);
                            for (Pair<String, LatLng> item : tmp)
                            {
                                if (item.first == null || item.first.equals("null"))
                                {
                                    filtered.remove(item);
                                }
                            }
                            tmp.clear();
                        }
                        catch (WebServiceException e)
                        {
                            // A failed lookup gives no suggestions instead of an error and is only
                            // logged.
                            filtered = emptyList;
                            Logger.debug(AddressSuggestionAdapter.class.getSimpleName(), "Error while try get suggestions", e);
                        }
                    }
                }

                results.values = filtered;
                results.count = filtered.size();
            }
            else
            {
                results.values = emptyList;
                results.count = 0;
            }
            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            clearAndAddAll((List<Pair<String, LatLng>>) results.values);
            // A non-empty result notifies a change; an empty one invalidates the data set.
            if (results.count > 0)
            {
                notifyDataSetChanged();
            }
            else
            {
                notifyDataSetInvalidated();
            }
        }
    }
}
