package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.App;
import ee.lanlerel.find.domain.Trigger;
import ee.lanlerel.find.service.WebService;
import ee.lanlerel.find.util.FinderDatabaseHelper;

import java.util.List;

/**
 * Fetches and caches all triggers, then returns the ones of one friend.
 */
public class GetUserTriggersLoader extends WebServiceTaskLoader<List<Trigger>> {

    public GetUserTriggersLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected List<Trigger> onRequest(Bundle args) throws Exception {
        FinderDatabaseHelper databaseHelper = App.getDatabaseHelper();
        databaseHelper.saveTriggers(WebService.getInstance().getTriggers());

        return databaseHelper.getTriggers(args.getString("friendPhoneNumber"));
    }
}
