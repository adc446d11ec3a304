package uk.co.obvalix.DartsOfFury.PlayPlugin.Services;

import java.util.ArrayList;

/**
 * Callback to be notified of the results asynchronous
 * results of Product service calls.
 */
public interface ProductRetrievingTaskListener
{
    /**
     * A failure is reported without detail; only success carries the product strings.
     */
    void ProductsRetrieved(ArrayList<String> products);
    void ProductRetrievalFailed();
}
