/*
 * Deletes a trigger on the server first and then from the local database. If the server call
 * throws, the local trigger stays in place.
 */
package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.App;
import ee.lanlerel.find.service.WebService;

public class DeleteTriggerLoader extends WebServiceTaskLoader<Void> {

    public DeleteTriggerLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Void onRequest(Bundle args) throws Exception {
        long triggerId = getArguments().getLong("triggerId");
        WebService.getInstance().deleteTrigger(triggerId);
        App.getDatabaseHelper().deleteTrigger(triggerId);

        return null;
    }
}
