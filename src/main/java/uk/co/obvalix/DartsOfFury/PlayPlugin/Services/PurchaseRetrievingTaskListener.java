package uk.co.obvalix.DartsOfFury.PlayPlugin.Services;

import java.util.ArrayList;

/**
 * Callback to be notified of the results asynchronous
 * results of Purchase service calls.
 */
public interface PurchaseRetrievingTaskListener
{
    /**
     * A failure is reported without detail; only success carries the purchase strings.
     */
    void PurchasesRetrieved(ArrayList<String> purchases);
    void PurchaseRetrievalFailed();
}
