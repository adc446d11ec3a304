/*
 * Gets the product IDs of the user's owned in-app items from the billing service in the background
 * and reports them to a listener. doInBackground makes a single getPurchases call with API version
 * 3 and no continuation token. It keeps INAPP_PURCHASE_ITEM_LIST only when the response code is 0.
 * A RemoteException, a non-zero code or a missing list all give null, and onPostExecute turns null
 * into PurchaseRetrievalFailed.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Services.Tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Services.PurchaseRetrievingTaskListener;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Y;

/**
 * PurchaseRetrievingTask responsible for querying the IInAppBillingService
 * for the in-app purchases owned by the user.
 */
public class PurchaseRetrievingTask extends AsyncTask<Void, Void, ArrayList< String >>
{
    private final PurchaseRetrievingTaskListener listener;
    private final IInAppBillingService service;
    private final String packageName;

    public PurchaseRetrievingTask( IInAppBillingService service, String packageName, PurchaseRetrievingTaskListener listener )
    {
        this.service = service;
        this.packageName = packageName;
        this.listener = listener;
    }

    @Override
    protected ArrayList<String> doInBackground(Void... params)
    {
        ArrayList< String > purchases = null;
        Bundle activePurchases;

        try
        {
            activePurchases = service.getPurchases( 3, this.packageName, "inapp", null );
        }
        catch (RemoteException e)
        {
            Y.LogError( "PurchaseRetrieving -> Failed to retrieve purchases." );
            e.printStackTrace();
            return null;
        }

        int responseCode = activePurchases.getInt( "RESPONSE_CODE" );

        // A success code whose bundle has no INAPP_PURCHASE_ITEM_LIST still returns null, so the
        // listener sees it as a failure.
        if( responseCode == 0 ) { // Success
            purchases = activePurchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        }

        return purchases;
    }

    @Override
    protected void onPostExecute( ArrayList<String> purchases )
    {
        if( purchases == null )
            this.listener.PurchaseRetrievalFailed();
        else
            this.listener.PurchasesRetrieved(purchases);
    }
}
