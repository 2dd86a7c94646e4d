/*
 * Shows a list of notifications read from the security feed content provider, newest first. When
 * the view is created it starts a GetNotificationsListAsyncTask. When that task reports back, the
 * fragment sets adapterPending and restarts the cursor loader. Each finished load decodes every
 * row's encrypted payload through a static method looked up by name, parses it as JSON into a
 * NotificationItem, and builds a fresh adapter. The adapterPending flag decides whether that
 * adapter is attached to the list, and an AlertDeleted event sets it too. Tapping a row opens
 * NotificationDetailsActivity for that row's item.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovia.viaprotect.agent.ViaProtectAgentApplication;
import com.belnovia.viaprotect.agent.activities.NotificationDetailsActivity;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.NotificationItem;
import com.belnovia.viaprotect.model.reponse.NotificationsReportResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sensors.ActionBarHost;
import sensors.AnalyticsEvent;
import sensors.AppEnvironment;
import sensors.AppEvents;
import sensors.ClassLoaderHelper;
import sensors.IconMapper;
import sensors.JsonConverter;
import sensors.Logger;
import sensors.SecurityFeedContract;
import sensors.SecurityFeedCursor;

public class NotificationsFragment extends BaseListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, GetNotificationsListAsyncTask.NotificationListListener {
    /**
     * Created in onCreate with a month/day/year pattern and shared by every row the adapter binds.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Replaced on every finished load with a non-null cursor, and still null until the first such
     * load.
     */
    private NotficationsAdapter adapter;
    /**
     * When true, the next finished load hands its new adapter to the list and then clears the
     * flag. Loads that finish while it is false only replace the adapter field.
     */
    private boolean adapterPending;

    /**
     * Every finished cursor load goes through populateNotifications.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        populateNotifications(loader, data);
    }

    /**
     * The api value is stored in the arguments under "EXTRA_API_URL".
     */
    public static NotificationsFragment newInstance(String api) {
        NotificationsFragment fg = new NotificationsFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_API_URL", api);
        fg.setArguments(args);
        return fg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister in onDestroy, so the registration spans the whole fragment
        // lifetime, including view recreation.
        session.register(this);

        dateFormat = new SimpleDateFormat("MM/dd/yyyy");

    }

    @Override
    public void onDestroy() {
        session.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cleared for each new view, so the loader's first result builds an adapter without
        // attaching it. The list is attached once the task or a deletion event asks for it.
        adapterPending = false;


        // Runs the fetch in the background and reports back through onNotificationsReceived.
        new GetNotificationsListAsyncTask(this).execute();

        ((ActionBarHost) getActivity()).getActionBar().setTitle(getString(R.string.title_notifications));


        Logger.debug("NotificationsFragment: " + getString(R.string.title_notifications) + "/View/Welcome");
        ViaProtectAgentApplication.getInstance().getTracker()
                .send(new AnalyticsEvent.AnalyticsEventBuilder().category(getString(R.string.title_notifications)).action("View").label("Welcome").build());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the same one the restartLoader calls use. initLoader reuses an existing
        // loader with that id instead of starting a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Restarts the loader so the list gets refreshed.
     * @param event
     */
    public void onEvent(AppEvents.AlertDeleted event){
        // The restart forces a fresh query so the deleted alert drops out. The flag makes that
        // load attach its new adapter.
        getLoaderManager().restartLoader(0, null, this);
        adapterPending = true;

        Logger.debug("refreshing list");
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Create a new CursorLoader with the following query parameters.
        Uri uri = SecurityFeedContract.CONTENT_URI;
        // Queries every row and column, ordered by the timestamp column descending, so the newest
        // entry comes first.
        return new CursorLoader(getActivity(), uri, null, null, null,
                "timestamp DESC");
    }


    /**
     * Synchronized because it swaps the adapter field. A null cursor leaves the current adapter
     * untouched; an empty one gives an empty list. Any decode or parse failure propagates out.
     */
    public synchronized void populateNotifications(Loader<Cursor> loader, Cursor data) {
        Logger.debug("loader finished");
        // Items are added in cursor order, so the list keeps the newest-first order of the query.
        List<NotificationItem> items = new ArrayList<NotificationItem>();
        JsonConverter jsonConverter = AppEnvironment.getInstance().getJsonConverter();
        String decParamStr;

        if(null != data){
            // moveToFirst returns false for an empty cursor. The loop is skipped, but an empty
            // adapter is still built below.
            if(data.moveToFirst()) {
                // print debug
                if(5 == Logger.level) DatabaseUtils.dumpCursor(data);

                // The wrapper reads whichever row the raw cursor is on, so the moveToNext on data
                // advances it too.
                SecurityFeedCursor feedCursor = new SecurityFeedCursor(data);

                do {
                    // Each row holds its payload encrypted, and it must be decoded before it can
                    // be parsed.
                    decParamStr = feedCursor.getEncryptedData();

                    // the decoding method is resolved by name at runtime
                    try {
                        // The looked-up static method takes one String and its String result
                        // replaces the encrypted value.
                        Object[] decodeArgs = {decParamStr};
                        decParamStr = (String) ClassLoaderHelper.loadClass("o.fa")
                                .getMethod("\u02cb", String.class).invoke(null, decodeArgs);
                    } catch (Throwable e) {
                        // Method.invoke wraps exceptions thrown by the invoked method in
                        // InvocationTargetException, so getCause yields the original exception,
                        // which is rethrown unchecked.
                        throw rethrow(e.getCause());
                    }
                    // The decoded string is parsed as JSON into one NotificationItem per row.
                    NotificationItem notification = jsonConverter.parse(decParamStr, NotificationItem.class);

                    items.add(notification);
                } while (data.moveToNext());
            }

            // Built for every non-null cursor, even an empty one. The list keeps showing its
            // previous adapter unless the flag below is set.
            adapter = new NotficationsAdapter(items);


            // Only a load requested by the task callback or a deletion event attaches its adapter.
            // The flag is then cleared so later loads only swap the field.
            if (adapterPending) {
                Logger.debug("setting adapter, count: " +adapter.getCount());
                setListAdapter(adapter);

                adapterPending = false;
            }
        }

    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onNotificationsReceived(NotificationsReportResponse response) {
        // isVisible is false when the fragment is hidden or has no view, and then the response is
        // ignored.
        if (isVisible()) {
            // The adapter may still be null if the loader has not finished. Setting the flag lets
            // the next load attach its adapter itself; the loader is restarted so that load reads
            // what the task has just stored.
            setListAdapter(adapter);
            setListShown(true);
            adapterPending = true;
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    // Throws the given throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime. The declared RuntimeException
        // is never returned; it only lets callers write throw rethrow(e).
        throw (T) thrown;
    }


    /**
     * An inner class, because rows use the fragment's activity, dateFormat and startActivity. The
     * fragment must be attached to an activity when an adapter is built, since the inflater field
     * calls getActivity at construction.
     */
    public class NotficationsAdapter extends BaseAdapter {

        private List<NotificationItem> items;

        private LayoutInflater inflater = getActivity().getLayoutInflater();

        public NotficationsAdapter(List<NotificationItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // Tolerates a null list, although populateNotifications always passes a non-null one.
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not follow an item across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Unlike getItemAt, this assumes items is non-null.
            final NotificationItem item = items.get(position);
            NotificationVH vh = null;
            // A recycled row carries its holder as a tag, which avoids repeating the findViewById
            // lookups.
            if (convertView != null) {
                vh = (NotificationVH) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.element_notification, null);
                vh = new NotificationVH();
                vh.dateView = (TextView) convertView.findViewById(R.id.notification_item_created_at);
                vh.titleView = (TextView) convertView.findViewById(R.id.notification_item_title);
                vh.descriptionView = (TextView) convertView.findViewById(R.id.notification_item_description);
                vh.iconView = (ImageView) convertView.findViewById(R.id.notification_item_icon);
                convertView.setTag(vh);
            }

            vh.titleView.setText(item.body.mainTitle);
            vh.iconView.setImageResource(IconMapper.getVulnerabilityIcon(item));

            // Date reads timeStamp as epoch milliseconds, formatted in the default time zone. For
            // example, 0 prints 01/01/1970 when the zone is UTC.
            String dateStr = dateFormat.format(new Date(item.body.timeStamp));

            vh.dateView.setText(dateStr);
            vh.descriptionView.setText(item.body.teaserText);

            // A new listener is set on every bind and captures this position's final item, so a
            // recycled row opens its current item rather than the one it was first built for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = NotificationDetailsActivity.newIntent(getActivity(), item);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Returns null only when there is no list. An index out of range throws from List.get.
         */
        public NotificationItem getItemAt(int index) {
            if (items != null) {
                return items.get(index);
            }
            return null;
        }

    }

    /**
     * Holds a row's child views and is stored as the row view's tag.
     */
    public static class NotificationVH {
        TextView dateView;
        TextView titleView;
        TextView descriptionView;
        ImageView iconView;
    }
}
