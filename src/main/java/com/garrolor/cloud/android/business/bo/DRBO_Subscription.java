/*
 * Reads and interprets the subscription record that DRBO_Settings keeps as a JSON string.
 * setSubscriptionJSONData takes a server response and stores its "sub" object or clears it. The
 * other methods parse the stored string again on each call through getJSON to answer validity,
 * type, expiry, days left, grace window, auto-sync and whether to show the expiry message. Time
 * values count in seconds, as the day and five-day spans computed here show.
 */
package com.garrolor.cloud.android.business.bo;

import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DRBO_Subscription
{

    /**
     * Null when nothing, or an empty string, is stored.
     */
    public static JSONObject getJSON()
    {
        JSONObject result = null;
    
        String dataString = DRBO_Settings.getSubscriptionJSONData();
    
        if( dataString != null && dataString.length() != 0 )
        {
            result = GeneralUtilities.parse(dataString);
        }
        return( result );
    }
    
    public static void clearSubscription()
    {
        DRBO_Settings.setSubscriptionJSONData(null);
    }
    
    /**
     * JSON errors are printed and swallowed, so a malformed response leaves the earlier stored
     * data in place.
     */
    public static void setSubscriptionJSONData(JSONObject json)
    {
        try
        {
            _setSubscriptionJSONData(json);
        }
        catch(JSONException exception)
        {
            exception.printStackTrace();
        }
    }
    
    /**
     * An "account" wrapper is unwrapped by calling again with its inner object. A "sub" object is
     * stored as its JSON string, and a true "valid" also resets the seen-expired flag; a missing
     * "valid" throws before anything is stored. With neither key the stored subscription is
     * cleared.
     */
    private static void _setSubscriptionJSONData(JSONObject json) throws JSONException
    {
        if( !json.isNull("account") )
        {
            setSubscriptionJSONData(json.getJSONObject("account"));
        }
        else if( !json.isNull("sub") )
        {
            String jsonString = json.getJSONObject("sub").toString();
    
            boolean validSubscription = json.getJSONObject("sub").getBoolean("valid");
            if( validSubscription )
            {
                DRBO_Settings.setSeenExpiredMessage(false);
            }
    
            DRBO_Settings.setSubscriptionJSONData(jsonString);
        }
        else
        {
            clearSubscription();
        }
    }
    
    /**
     * Turns the lowercase type into a display word; unknown types pass through, a missing type
     * gives "", and no stored data gives null.
     */
    public static String subscriptionType()
    {
        String result = null;
    
        JSONObject json = getJSON();
    
        if( json != null )
        {
            String readType = "";
    
            try
            {
                readType = json.getString("type");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
    
            if( "trial".equals(readType) )
            {
                result = "Trial";
            }
            else if( "monthly".equals(readType) )
            {
                result = "Monthly";
            }
            else if( "yearly".equals(readType) )
            {
                result = "Yearly";
            }
            else
            {
                result = readType;
            }
        }
    
        return( result );
    }
    
    /**
     * Null when no data is stored or "expires" is missing or not numeric.
     */
    public static Date expiresDate()
    {
        Date result = null;
    
        JSONObject json = getJSON();
    
        if( json != null )
        {
            try
            {
                double             dbTime = json.getDouble("expires");
                Date javaDate = TimeController.convertDatabaseTimeToJavaDate(dbTime);
    
                result = javaDate;
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
    
        return( result );
    }
    
    /**
     * Never true while the subscription is valid. An invalid one shows the message outside the
     * grace window, or inside it once timeRemaining drops below -1: 2.5 days past expiry gives -2
     * and shows, 1.9 days past gives -1 and does not.
     */
    public static boolean shouldShowExpiredMessage()
    {
        boolean result = false;
    
        boolean validSubscription = isSubscriptionValid();
    
        if( ! validSubscription )
        {
            boolean showExpired = ! isWithinGraceWindow();
    
            if( ! showExpired )
            {
                //***
                //*** Check for unacknowledgment date has been reached.
                //***
                int remainingTime = timeRemaining();
                showExpired = remainingTime < -1;
            }
    
            result = showExpired;
        }
    
        return( result );
    }
    
    /**
     * Whole days until expiry, truncated toward zero, so 2.9 days left gives 2 and 1.5 days past
     * gives -1; with no expiry date it returns 0.
     */
    public static int timeRemaining()
    {
        Date expiration = expiresDate();
    
        if( expiration == null )
        {
            return 0;
        }
    
        double nowTicks = TimeController.nowTicks();
    
        double remainingTime = TimeController.convertJavaDateToDatabaseTime(expiration) - nowTicks;
    
        int daysRemaining = (int) (remainingTime / (60.0 * 60.0 * 24.0));
    
        return( daysRemaining );
    }
    
    /**
     * True when valid, or when invalid but still inside the grace window with the temporary sync
     * block off.
     */
    public static boolean canAutoSync()
    {
        boolean result = false;
    
        boolean validSubscription = isSubscriptionValid();
    
        if( validSubscription )
        {
            result = true;
        }
        else
        {
            boolean withinGracePeriod = isWithinGraceWindow();
    
            if( withinGracePeriod )
            {
                boolean tempBlock = DRBO_Settings.isTempSyncBlockEnabled();
    
                if( ! tempBlock )
                {
                    result = true;
                }
            }
        }
    
        return( result );
    }
    
    /**
     * True at any time before expiry plus five days, including before expiry itself; 4 days after
     * expiry, the deadline is 1 day ahead, so the result is true.
     */
    public static boolean isWithinGraceWindow()
    {
        boolean result = false;
    
        Date expiration = expiresDate();
    
        if( expiration == null )
        {
            return false;
        }
    
        double nowTicks = TimeController.nowTicks();
    
        double expirationTicks = TimeController.convertJavaDateToDatabaseTime(expiration);
    
        //***
        //*** Grace period is 5 days.
        //***
        double fiveDays = 60.0 * 60.0 * 24.0 * 5.0;
    
        double gracePeriodExpires = expirationTicks + fiveDays;
    
        if( gracePeriodExpires > nowTicks )
        {
            result = true;
        }
    
        return( result );
    }
    
    public static boolean hasSubscriptionData()
    {
        boolean result = getJSON() != null;
        return( result );
    }
    
    /**
     * False when no data is stored or "valid" is missing or not a boolean.
     */
    public static boolean isSubscriptionValid()
    {
        boolean result = false;
    
        JSONObject json = getJSON();
    
        if( json == null )
        {
            return false;
        }
    
        try
        {
            result = json.getBoolean("valid");
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    
        return( result );
    }
    
}
