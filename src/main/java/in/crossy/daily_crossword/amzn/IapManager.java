/*
 * Processes Amazon in-app purchase receipts for consumable products and records their progress in
 * a local purchase data source. A receipt goes from handleReceipt to handleConsumablePurchase. A
 * cancelled receipt goes to revocation. Otherwise the receipt is verified, then either
 * re-acknowledged to Amazon or granted, depending on its stored record. Granting creates a PAID
 * record and then moves it to FULFILLED. Only when that move succeeds does it call server
 * verification and notify Amazon of fulfilment. activate and deactivate open and close the data
 * source that these steps read and write.
 */
package in.crossy.daily_crossword.amzn;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import in.mellavo.Payments;
import in.mellavo.Util;

import java.util.Map;
import java.util.Set;

public class IapManager {
    private final Context context;
    /**
     * Starts true. Only disableAllPurchases changes it, and nothing in this class sets it back to
     * true.
     */
    boolean purchaseEnabled = true;

    private final PurchaseDataSource dataSource;

    public IapManager(final Activity activity) {
        // Keeps the application context rather than the activity, and shares it with the data
        // source.
        this.context = activity.getApplicationContext();
        this.dataSource = new PurchaseDataSource(this.context);
    }

    public void handleReceipt(Receipt receipt, UserData user) {
        // Only CONSUMABLE receipts are acted on. Any other product type falls through the switch
        // with no effect.
        switch (receipt.getProductType()) {
            case CONSUMABLE:
                handleConsumablePurchase(receipt, user);
                break;
        }
    }

    public void purchaseFailed(String skipId){
        Util.showMessage("Purchase failed!");
    }

    public void disablePurchaseForSkus(Set<String> skuRestricted){
    }

    public void enablePurchaseForSkus(Map<String, Product> skuList){
    }

    /**
     * Opens the local purchase data source.
     */
    public void activate(){
        dataSource.open();
    }

    /**
     * Closes the local purchase data source.
     */
    public void deactivate(){
        dataSource.close();
    }

    public void disableAllPurchases(){
        purchaseEnabled = false;
    }

    public boolean isPurchaseEnabled(){
        return purchaseEnabled;
    }

    /**
     * The receipt is first stored as PAID, then switched from PAID to FULFILLED. If that switch
     * reports false, the code logs that the status had already changed. In that case neither
     * Payments.verifyFromServer nor notifyFulfillment runs. Any Throwable is logged and not
     * rethrown, so the caller's catch and its message are never reached from here.
     */
    private void grantConsumablePurchase(Receipt receipt, UserData user) {
        try {
            String receiptId = receipt.getReceiptId();
            createPurchase(receiptId, user.getUserId());
            String sku = receipt.getSku();

            boolean marketplaceUpdated = updatePurchaseStatus(receiptId,
                    PurchaseDataSource.PurchaseStatus.PAID, PurchaseDataSource.PurchaseStatus.FULFILLED);

            if(marketplaceUpdated){
                Payments.verifyFromServer(receipt);
                Log.i("DTC", "Successfuly update purchase from PAID->FULFILLED for receipt id " + receiptId + "; " + sku);
                PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
            } else{
                Log.w("DTC", "Failed to update purchase from PAID->FULFILLED for receipt id " + receiptId + ", Status already changed.");
            }
        } catch (Throwable th){
            Log.e("DTC", "Failed to grant consumable purchase, with error " + th.getMessage());
        }
    }

    public void setAmazonUserId(final String userId, final String marketplace){
    }

    /**
     * Any Throwable from revocation, verification or granting ends in the same retry message. A
     * failed verification returns early without notifying fulfilment.
     */
    public void handleConsumablePurchase(Receipt receipt, UserData user){
        try {
            // Revoke consumable purchases when canceled.
            if (receipt.isCanceled()) {
                revokeConsumablePurchase(receipt, user);
            } else {
                if(!verifyReceiptFromYourService(receipt.getReceiptId(), user)){
                    Util.showMessage("Purchase cannot be verified, please retry later.");
                    return;
                }

                if(receiptAlreadyFulfilled(receipt.getReceiptId(), user)){
                    // Here Amazon is told the receipt is fulfilled without running the grant path
                    // again.
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                } else{
                    grantConsumablePurchase(receipt, user);
                }
            }
        }catch(Throwable th){
            Util.showMessage("Purchase cannot be completed, please retry");
        }
    }

    private void revokeConsumablePurchase(Receipt receipt, UserData user){
    }

    private boolean verifyReceiptFromYourService(String receiptId, UserData userData) {
        return true;
    }

    private boolean receiptAlreadyFulfilled(String receiptId, UserData user) {
        final PurchaseRecord pr = dataSource.getPurchaseRecord(receiptId, user.getUserId());
        return pr == null ? false : (PurchaseDataSource.PurchaseStatus.FULFILLED != pr.getStatus() && PurchaseDataSource.PurchaseStatus.UNAVAILABLE != pr.getStatus());
    }

    /**
     * Passes the call straight to the data source. grantConsumablePurchase treats a false result
     * as the status having already changed.
     */
    private boolean updatePurchaseStatus(String receiptId, PurchaseDataSource.PurchaseStatus oldStatus, PurchaseDataSource.PurchaseStatus newStatus){
        return dataSource.updatePurchaseStatus(receiptId, oldStatus, newStatus);
    }

    /**
     * Every record made here starts as PAID, which is the old status grantConsumablePurchase
     * expects when it moves the record to FULFILLED.
     */
    private void createPurchase(String receiptId, String userId){
        dataSource.createPurchase(receiptId, userId, PurchaseDataSource.PurchaseStatus.PAID);
    }

    /**
     * Plain holder for one stored purchase, keyed by receipt id and user id with its current
     * status. It is the type dataSource.getPurchaseRecord returns, and receiptAlreadyFulfilled
     * reads its status.
     */
    public static class PurchaseRecord {
        private String receiptId;
        private String userId;
        private PurchaseDataSource.PurchaseStatus status;

        public PurchaseDataSource.PurchaseStatus getStatus() {
            return status;
        }
        public void setStatus(PurchaseDataSource.PurchaseStatus status) {
            this.status = status;
        }
        public String getReceiptId() {
            return receiptId;
        }
        public void setReceiptId(String receiptId) {
            this.receiptId = receiptId;
        }
        public String getUserId() {
            return userId;
        }
        public void setUserId(String userId) {
            this.userId = userId;
        }
    }

}
