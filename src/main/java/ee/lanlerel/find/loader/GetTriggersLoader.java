package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.App;
import ee.lanlerel.find.service.WebService;

/**
 * Fetches all triggers and caches them. The list is read back from the database by
 * ShowTriggersLoader.
 */
public class GetTriggersLoader extends WebServiceTaskLoader<Void> {

    public GetTriggersLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Void onRequest(Bundle args) throws Exception {
        App.getDatabaseHelper().saveTriggers(WebService.getInstance().getTriggers());

        return null;
    }
}
