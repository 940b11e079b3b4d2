package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.App;
import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.domain.HistoryItem;
import ee.lanlerel.find.util.ContactsProvider;
import ee.lanlerel.find.util.FinderDatabaseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads the cached history, newest first, with each caller's name and photo.
 */
public class ShowHistoryLoader extends WebServiceTaskLoader<List<HistoryItem>> {

    public ShowHistoryLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected List<HistoryItem> onRequest(Bundle args) throws Exception {
        FinderDatabaseHelper databaseHelper = App.getDatabaseHelper();
        List<Pair<String, Date>> history = databaseHelper.getHistory();
        List<HistoryItem> items = new ArrayList<>(history.size());
        for (Pair<String, Date> item : history) {
            Friend friend = databaseHelper.getFriend(item.first);
            items.add(new HistoryItem(ContactsProvider.getContactPhotoPath(item.first),
                    friend == null || friend.name == null ? item.first : friend.name,
                    item.first,
                    item.second));
        }
        return items;
    }
}
