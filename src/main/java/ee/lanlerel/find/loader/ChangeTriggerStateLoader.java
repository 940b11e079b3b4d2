/*
 * Switches one trigger on or off on the server, reading "triggerId" and "enableTrigger" as
 * TriggersFragment writes them, then copies the new state into the local database.
 */
package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.App;
import ee.lanlerel.find.service.WebService;

public class ChangeTriggerStateLoader extends WebServiceTaskLoader<Void> {

    public ChangeTriggerStateLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Void onRequest(Bundle args) throws Exception
    {
        long triggerId = args.getLong("triggerId");
        boolean enable = args.getBoolean("enableTrigger");

        WebService webService = WebService.getInstance();
        if (enable)
        {
            webService.enableTrigger(triggerId);
        }
        else
        {
            webService.disableTrigger(triggerId);
        }

        // The local row changes only after the server call returns. If that call throws, the
        // database keeps the old state.
        App.getDatabaseHelper().updateTriggerStatus(triggerId, enable);

        return null;
    }
}
