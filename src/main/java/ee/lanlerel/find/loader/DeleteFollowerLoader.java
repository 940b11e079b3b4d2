/*
 * Removes on the server the follower whose id is in "friendId". A missing key reads as 0, and that
 * value is still sent.
 */
package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.service.WebService;

public class DeleteFollowerLoader extends WebServiceTaskLoader<Void> {

    public DeleteFollowerLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Void onRequest(Bundle args) throws Exception
    {
        long friendId = args.getLong("friendId");
        WebService.getInstance().deleteFollower(friendId);
        return null;
    }
}
