package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.App;
import ee.lanlerel.find.domain.Trigger;
import ee.lanlerel.find.service.WebService;

/**
 * Saves a new or changed trigger on the server, then caches the server's triggers again.
 */
public class PostTriggerLoader extends WebServiceTaskLoader<Void> {

    public PostTriggerLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Void onRequest(Bundle args) throws Exception {
        WebService webService = WebService.getInstance();
        webService.saveTrigger((Trigger) args.getSerializable("trigger"));
        App.getDatabaseHelper().saveTriggers(webService.getTriggers());

        return null;
    }
}
