/*
 * Callback contract a point-of-sale service uses to report price lookups, purchase outcomes,
 * connection state and owned purchases, mostly passing JSON strings.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Services;

public interface PointOfSaleServiceListener {

    void PricesRetrieved(String stringJson);

    void PriceRetrievalFailed();

    void TransactionSucceeded(String stringJson);

    void TransactionErrored(String stringJson);

    void UserAlreadyOwnsProduct(String stringJson);

    void TransactionCancelled();

    void Connected();

    void ConnectionErrored(String stringJson);

    void PurchasesRetrieved(String stringJson);

}
