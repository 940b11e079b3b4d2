package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.domain.FaqItem;
import ee.lanlerel.find.service.WebService;

import java.util.List;

/**
 * Loader for getting faq list from the server.
 *
 */
public class GetFaqLoader extends WebServiceTaskLoader<List<FaqItem>> {

    /**
     * GetFaqLoader's constructor.
     *
     * @param context
     *            - context that using loader
     * @param args
     *            - loader arguments
     */
    public GetFaqLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected List<FaqItem> onRequest(Bundle args) throws Exception {
        WebService webService = WebService.getInstance();
        return webService.getFaq();
    }
}
