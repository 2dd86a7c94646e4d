/*
 * Downloads the security notification feed page by page on a background thread, stores each page
 * through the SecurityFeedContract content provider, and hands the final response to a listener on
 * the main thread. doInBackground calls fetchNotifications, which repeats ApiClient requests and
 * advances an offset by each page's size until the offset reaches the reported total. Storage goes
 * through saveNotifications, which serializes each item to JSON, passes it through a static method
 * loaded by name, and bulk-inserts the rows; when replacing, it first deletes all rows except the
 * welcome row. A welcome item is appended and stored when the store holds none. The static helpers
 * work without running the task.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.NotificationItem;
import com.belnovia.viaprotect.model.reponse.NotificationsReportResponse;
import com.belnovia.viaprotect.model.request.NotificationsReportRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sensors.AppEnvironment;
import sensors.AppEvents;
import sensors.ApiClient;
import sensors.ClassLoaderHelper;
import sensors.EventBus;
import sensors.JsonParser;
import sensors.Logger;
import sensors.SecurityFeedContract;
import sensors.SecurityFeedValuesBuilder;

public class GetNotificationsListAsyncTask extends AsyncTask <Void, NotificationsReportResponse, NotificationsReportResponse>
{
    /**
     * Receives the result in deliverResult; when it is null, an AlertDeleted event is posted on
     * the EventBus instead.
     */
    private NotificationListListener listener;
    /**
     * URL of the next page to request; when null or empty, fetchNotifications builds the offset-0
     * URL, and after each page it is rebuilt for the new offset.
     */
    private String feedUrl;
    private boolean fetching;
    private Throwable error;

    public interface NotificationListListener
    {
        public void onNotificationsReceived (NotificationsReportResponse notifications);
    }

    public GetNotificationsListAsyncTask (NotificationListListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute ()
    {
        super.onPreExecute ();
    }

    @Override
    protected NotificationsReportResponse doInBackground (Void... params)
    {
        return fetchNotifications (params);
    }

    /**
     * Returns the last fetched page's response, with the welcome item appended when one was added,
     * or null after any exception.
     */
    protected NotificationsReportResponse fetchNotifications (Void... params)
    {

        // do we have any stored items
        try
        {
            this.fetching = true;

            final Context context = AppEnvironment.getInstance ().getContext ();
            int howManyStored = 0;
            synchronized (this)
            {
                Cursor cu = context.getContentResolver ().query (SecurityFeedContract.CONTENT_URI, null, null, null, null);
                // A null cursor leaves howManyStored at 0 and skips the close.
                if (cu != null)
                {
                    howManyStored = cu.getCount ();
                    if (howManyStored > 1)
                    {
                        cu.moveToFirst ();
                        int timeIndex = cu.getColumnIndex ("timestamp");
                        long latest = cu.getLong (timeIndex);
                    }

                    cu.close ();
                }
            }

            // Number of items received so far, used as the start index of the next page request.
            int offset = 0;

            NotificationsReportResponse response = null;
            if (TextUtils.isEmpty (feedUrl))
            {
                NotificationsReportRequest request = new NotificationsReportRequest (NotificationsReportRequest.DEFAULT_NUMBER_OF_ITEMS, 0);
                feedUrl = request.getTargetUrl ();
            }
            Logger.debug ("going to request security feed:" + feedUrl);

            // For example, with a total of 45 and pages of 20, 20 and 5 items, the offset goes 20,
            // 40, 45 and the loop ends once 45 is no longer below the total.
            do
            {

                Logger.debug ("Requesting security feed:" + feedUrl );

                HashMap <String, String> headers = new HashMap <> ();

                // The reply is parsed into NotificationsReportResponse, whose total field decides
                // whether another page is requested.
                response = (NotificationsReportResponse) ApiClient.getInstance ().request (feedUrl, NotificationsReportResponse.class, headers);

                if (response != null && response.isSuccessful ())
                {
                    Logger.debug ("Got security feed:");
                    // The first page replaces the stored feed; later pages are added to it.
                    saveNotifications (context, response.getNotifcations (), offset == 0);
                }

                offset += response.getNotifcations ().size ();

                // The next URL keeps the default page size and starts at the new offset.
                NotificationsReportRequest request = new NotificationsReportRequest (NotificationsReportRequest.DEFAULT_NUMBER_OF_ITEMS, offset);
                feedUrl = request.getTargetUrl ();
                Logger.debug ("offset is " + offset + " limit is:" + response.limit +" total is:" + response.total);
            } while ( response.total > offset );

            Logger.debug ("new offset " + offset);

            // no welcome item
            if (!hasWelcomeItem())
            {
                NotificationItem welcomeItem = createWelcomeItem();
                offset++;
                Logger.debug ("new offset " + offset);
                // Appending to the response lets the listener receive the welcome item along with
                // the last page.
                response.getNotifcations ().add (welcomeItem);
                saveNotifications (context, response.getNotifcations ());
            }

            return response;

        }
        catch (Exception e)
        {
            Logger.error ("Error getting notifications device" + ":" + e.getMessage (), e);
            // The exception is kept in error and null is returned, which onPostExecute passes on
            // to deliverResult.
            error = e;
            this.fetching = false;
        }

        return null;
    }

    /**
     * A count(*) projection reads a single row and column. Only the welcome item's row makes this
     * true.
     */
    public static boolean hasWelcomeItem()
    {
        // Counts the rows whose uid is welcomeItem, the id createWelcomeItem assigns.
        final Context context = AppEnvironment.getInstance ().getContext ();
        Cursor cu = context.getContentResolver ().query (SecurityFeedContract.CONTENT_URI, new
                        String[]{"count(*) AS count"},
                "uid=?", new String[]{"welcomeItem"}, null);
        cu.moveToFirst ();
        int rowCount = cu.getInt (0);
        cu.close ();
        return rowCount > 0;
    }

    /**
     * Builds the welcome entry from string resources; with no context, the item comes back with no
     * fields set, including a null id.
     */
    public static NotificationItem createWelcomeItem()
    {
        NotificationItem ni = new NotificationItem ();
        final Context context = AppEnvironment.getInstance ().getContext ();
        if (context != null)
        {
            ni.title = context.getString (R.string.welcome_title);
            ni.body = new NotificationItem.NotificationBody ();
            ni.body.mainTitle  =  context.getString (R.string.welcome);
            ni.body.primaryText = context.getString (R.string.welcome_primary_text);
            ni.body.teaserText = context.getString (R.string.welcome_teaser_text);
            // The current time becomes the row timestamp when saveNotifications stores the item.
            ni.body.timeStamp = System.currentTimeMillis ();
            ni.body.vulnerabilityType = NotificationItem.VUL_TYPE.INTERNET.ordinal ();
            // This id matches the uid hasWelcomeItem counts and the uid the replacing delete
            // spares.
            ni.id = "welcomeItem";
        }
        return ni;
    }

    @Override
    protected void onPostExecute (NotificationsReportResponse r)
    {
        deliverResult (r);
    }

    protected void deliverResult (NotificationsReportResponse response)
    {
        if (this.listener != null)
        {
            listener.onNotificationsReceived (response);
        }
        else
        {
            // Without a listener, the result is dropped and only an AlertDeleted event is posted.
            EventBus.getInstance ().post(new AppEvents.AlertDeleted());
        }
    }

    /**
     * This overload replaces: every stored row except the welcome row is deleted before the
     * insert.
     */
    public static boolean saveNotifications (Context context, List<NotificationItem> items)
    {
        return saveNotifications (context, items, true);
    }

    /** Stores the items as saveNotifications does, but keeps the rows already stored. */
    public static boolean insertItems (Context context, List<NotificationItem> items)
    {
        return saveNotifications (context, items, false);
    }

    /**
     * Returns true when the bulk insert reports zero or more rows, and false for a null or empty
     * list, a negative insert count or any Exception along the way.
     */
    private static boolean saveNotifications (Context context, List<NotificationItem> items, boolean replace)
    {
        // An empty page returns before the delete runs, so it never clears the stored feed.
        if (items == null || items.size () == 0)  return false;

        try
        {

            // One slot per item; an item with an empty id is skipped and leaves its slot null.
            ContentValues [] cvs = new ContentValues[items.size ()];
            ArrayList<String> uids = new ArrayList<> ();

            // serialize into DB
            JsonParser jsonParser = AppEnvironment.getInstance().getJsonParser();
            for (int i = 0; i < items.size (); i++)
            {
                NotificationItem item = items.get (i);
                SecurityFeedValuesBuilder builder = new SecurityFeedValuesBuilder ();
                if (!TextUtils.isEmpty (item.id))
                {
                    builder.setUid (item.id);
                    uids.add (item.id);
                    // item.body must be set for every item that has an id, because its timeStamp
                    // is read here.
                    builder.setTimestamp (item.body.timeStamp);
                    String json = jsonParser.serialize (item);
                    String encrypted;
                    try
                    {
                        Object[] args = {json};
                        // The JSON string is passed to a static String method of a class loaded by
                        // name, and the String it returns is stored as the encrypted data.
                        encrypted = (String) ClassLoaderHelper.loadClass ("o.fa").getMethod ("\u02ca", String.class).invoke (null, args);
                    }
                    catch (Throwable e)
                    {
                        // Reflective invocation wraps the called method's own exception, so its
                        // cause is rethrown unchecked; when that cause is an Exception, the outer
                        // catch logs it and the save returns false.
                        throw rethrow (e.getCause ());
                    }
                    builder.setEncryptedData (encrypted);
                    cvs [i] = builder.getValues ();
                }
            }

            // When replacing, the delete runs before the insert, so the new items replace the feed while the
            // welcome row survives.
            int numbDeleted = !replace ? 0 : context.getContentResolver ().delete (SecurityFeedContract.CONTENT_URI, "uid != ?",  new String[]{"welcomeItem"});
            Logger.debug ("deleted " + numbDeleted );
            // Rows are inserted only after the optional delete, in one bulkInsert call over the
            // whole array.
            int numberInserted = context.getContentResolver ().bulkInsert (SecurityFeedContract.CONTENT_URI, cvs);

            if (numberInserted < 0)
            {
                return false;
            }

        }
        catch (Exception e)
        {
            Logger.error ("save failed", e);
            return false;
        }
        return true;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings ("unchecked")
    private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
    {
        // Erasure makes the cast to T unchecked, so the Throwable is thrown as it is; the
        // RuntimeException return type is never produced but lets callers write throw rethrow(...)
        // so the branch visibly ends.
        throw (T) thrown;
    }
}
