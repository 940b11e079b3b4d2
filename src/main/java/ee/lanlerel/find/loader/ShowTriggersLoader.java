package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.App;
import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.domain.Trigger;
import ee.lanlerel.find.domain.UserTriggers;
import ee.lanlerel.find.util.ContactsProvider;
import ee.lanlerel.find.util.FinderDatabaseHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the cached triggers and groups them by friend, in the order the friends first appear.
 */
public class ShowTriggersLoader extends WebServiceTaskLoader<List<UserTriggers>> {

    public ShowTriggersLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected List<UserTriggers> onRequest(Bundle args) throws Exception {
        FinderDatabaseHelper databaseHelper = App.getDatabaseHelper();
        LinkedHashMap<String, List<Trigger>> triggersByPhone = new LinkedHashMap<>();
        for (Trigger trigger : databaseHelper.getTriggers()) {
            List<Trigger> triggers = triggersByPhone.get(trigger.userPhoneNumber);
            if (triggers == null) {
                triggers = new ArrayList<>();
                triggersByPhone.put(trigger.userPhoneNumber, triggers);
            }
            triggers.add(trigger);
        }

        List<UserTriggers> users = new ArrayList<>(triggersByPhone.size());
        for (String phoneNumber : triggersByPhone.keySet()) {
            Friend friend = databaseHelper.getFriend(phoneNumber);
            users.add(new UserTriggers(friend == null ? 0 : friend.id,
                    friend == null || friend.name == null ? phoneNumber : friend.name,
                    phoneNumber,
                    ContactsProvider.getContactPhotoPath(phoneNumber),
                    triggersByPhone.get(phoneNumber)));
        }
        return users;
    }
}
