/*
 * Looks up the details of a fixed set of in-app product IDs from the billing service on a
 * background thread and passes the combined list to a listener. doInBackground splits the IDs into
 * batches of at most 20 and calls retrieveProducts once per batch, joining the detail strings
 * together. A failed batch makes the whole result null. onPostExecute reports null as
 * ProductRetrievalFailed and any list, even an empty one, as ProductsRetrieved.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Services.Tasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Services.ProductRetrievingTaskListener;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Y;

/**
 * ProductRetrievingTask responsible for querying the IInAppBillingService
 * for available products.
 * NOTE: This only retrieves IN-APP purchase products. To get information of the purchases of
 * subscriptions this task must be updated.
 */
public class ProductRetrievingTask extends AsyncTask< Void, Void, ArrayList< String > > {

    private final IInAppBillingService service;
    private final String packageName;
    private final ProductRetrievingTaskListener listener;
    /**
     * These are the product IDs to look up. If the array is empty, no query runs, and the listener
     * gets an empty list instead of a failure.
     */
    private final String[] skus;

    public ProductRetrievingTask( IInAppBillingService service, String packageName, ProductRetrievingTaskListener listener, String[] skus ) {
        this.service = service;
        this.packageName = packageName;
        this.listener = listener;
        this.skus = skus;
    }

    @Override
    protected ArrayList< String > doInBackground( Void... params ) {
        ArrayList< String > productInfo = new ArrayList< String >();

        // Create a product query bundle for up to 20 items at a time then combine all the returned products
        for( int i = 0; i < skus.length; ) {
            int numQueries = Math.min( skus.length - i, 20 );

            ArrayList< String > productIds = new ArrayList< String >();
            for( int j = 0; j < numQueries; ++j ) {
                productIds.add( skus[ i++ ] );
            }

            ArrayList< String > queryDetails = retrieveProducts( productIds );
            // If one batch fails, the details already gathered are thrown away, so the listener
            // never receives a partial list.
            if( queryDetails == null ) {
                productInfo = null;
                break;
            }

            productInfo.addAll( queryDetails );
        }

        return productInfo;
    }

    @SuppressLint("DefaultLocale")
    private ArrayList< String > retrieveProducts( ArrayList< String > skus ) {
        ArrayList< String > productInfo = null;
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList( "ITEM_ID_LIST", skus );

        Bundle skuDetails = null;
        try {
            skuDetails = service.getSkuDetails( 3, packageName, "inapp", querySkus );
        }
        catch( RemoteException e ) {
            Y.LogError( "ProductRetrievingTask -> Failed to retrieve products." );
            e.printStackTrace();
            return null;
        }

        int responseCode = skuDetails.getInt( "RESPONSE_CODE" );
        if( responseCode != 0 ) {
            Y.LogError( "ProductRetrievingTask -> Failed to retrieve products with error code: " + responseCode );
            productInfo = null;
        }
        else {

            productInfo = skuDetails.getStringArrayList( "DETAILS_LIST" );
            if( productInfo == null )
                Y.LogError( "ProductRetrievingTask -> Retrieved a null product DETAILS_LIST" );
            else
                Y.Log( String.format( "ProductRetrievingTask -> Retrieved %d products.", productInfo.size() ) );
        }

        return productInfo;
    }

    @Override
    protected void onPostExecute( ArrayList< String > skuDetails ) {
        if( skuDetails == null )
            this.listener.ProductRetrievalFailed();
        else
            this.listener.ProductsRetrieved( skuDetails );
    }
}
