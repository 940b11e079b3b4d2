/*
 * Fetches the location history as pairs of a string and a date, saves them locally and returns the
 * same list. Nothing is saved if the fetch throws.
 */
package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.App;
import ee.lanlerel.find.service.WebService;

import java.util.Date;
import java.util.List;

public class GetHistoryLoader extends WebServiceTaskLoader<List<Pair<String, Date>>> {

    public GetHistoryLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected List<Pair<String, Date>> onRequest(Bundle args) throws Exception {
        List<Pair<String, Date>> history = WebService.getInstance().getHistory();
        App.getDatabaseHelper().saveHistory(history);
        return history;
    }
}
