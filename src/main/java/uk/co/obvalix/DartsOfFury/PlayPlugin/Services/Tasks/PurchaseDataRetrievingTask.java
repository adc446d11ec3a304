/*
 * Gets the purchase data strings for the user's owned in-app items from the billing service in the
 * background and reports them to a listener. doInBackground makes a single getPurchases call with
 * API version 3 and no continuation token. It keeps INAPP_PURCHASE_DATA_LIST only when the
 * response code is 0. A RemoteException, a non-zero code or a missing list all give null, and
 * onPostExecute turns null into PurchaseDataRetrievalFailed.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Services.Tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Services.PurchaseDataRetrievingTaskListener;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Y;

/**
 * PurchaseDataRetrievingTask responsible for querying the IInAppBillingService
 * for the details of the in-app purchases owned by the user.
 */
public class PurchaseDataRetrievingTask extends AsyncTask<Void, Void, ArrayList< String >>
{
    private final PurchaseDataRetrievingTaskListener listener;
    private final IInAppBillingService service;
    private final String packageName;

    public PurchaseDataRetrievingTask(IInAppBillingService service, String packageName, PurchaseDataRetrievingTaskListener listener )
    {
        this.service = service;
        this.packageName = packageName;
        this.listener = listener;
    }

    @Override
    protected ArrayList<String> doInBackground(Void... params)
    {
        ArrayList< String > purchaseData = null;
        Bundle purchases;

        try
        {
            purchases = service.getPurchases( 3, this.packageName, "inapp", null );
        }
        catch (RemoteException e)
        {
            Y.LogError( "PurchaseRetrieving -> Failed to retrieve purchases." );
            e.printStackTrace();
            return null;
        }

        int responseCode = purchases.getInt( "RESPONSE_CODE" );

        // A non-zero code leaves purchaseData null, so it is reported as a plain failure and the
        // code itself is not logged.
        if( responseCode == 0 ) { // Success
            purchaseData = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        }

        return purchaseData;
    }

    @Override
    protected void onPostExecute( ArrayList<String> purchaseData )
    {
        if( purchaseData == null )
            this.listener.PurchaseDataRetrievalFailed();
        else
            this.listener.PurchaseDataRetrieved( purchaseData );
    }
}
