/*
 * Sells credit upgrades through Google Play Billing and applies them once bought. onCreate builds
 * the credit, purchase and message managers for the user, creates the billing client and connects.
 * A successful connection runs loadProducts, which fills the product cards with store descriptions
 * and prices and keeps the details list that launchPurchaseFlow searches. Taps on each card start
 * the flow for its tier, and the purchase listener passes each completed purchase to
 * handlePurchase, which consumes it, grants credits, records it and sets the activity result. A
 * delayed runnable checks existing purchases and discount state, and switches the third card to
 * tier3 when a discount is running.
 */
package com.altevo.easycoder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

public class PurchaseActivity extends  AppCompatActivity {
    AlertDialog dialog;
    BillingClient billingClient;
    // this is the id of the purchases established on google play
    List<QueryProductDetailsParams.Product> productList;
    List<ProductDetails> myProductDetailsList;
    CreditManager creditManager;
    PurchaseManager purchaseManager;
    MessageManager msgManager;
    /**
     * Held so that lambdas and anonymous listeners can pass this activity to the billing client.
     */
    AppCompatActivity activity = this;
    private final String TAG = "PurchaseActivity_";
    Handler runHandler = new Handler();

    String user_ID="";
    String user_name ="";
    String user_email="";
    /**
     * Credits added per tier: tier1 adds 30, tier2 adds 90, and tier3 and tier4 both add 2000.
     */
    int BRONZE_VAL=30, SILVER_VAL=90, UNLIMITED_VAL =2000;
    /**
     * Set by the delayed runnable; loadProducts reads it to decide which product fills the third
     * card.
     */
    boolean isDiscounted=false;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Without a user id the activity finishes and the managers stay null.
        if (extras!=null && extras.containsKey("userID")){
            user_ID = extras.getString("userID");
            user_name = extras.getString("name");
            user_email = extras.getString("email");
            creditManager = new CreditManager(user_ID, getApplicationContext());
            purchaseManager = new PurchaseManager(user_ID, getApplicationContext());
            creditManager.updateCreditRemaining();
            msgManager = new MessageManager(user_ID, getApplicationContext());

        } else
            finish();

        // Locks orientation to whatever it is at launch, so the screen does not rotate while it is
        // open.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.purchase);

        TextView titleText = findViewById(R.id.purchaseTitleText);
        titleText.setText("Thank you for your support "+user_name);

        // Only an OK result with a non-null list grants anything, and each purchase in the list is
        // handled separately. Cancellation and other codes are only logged.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.d(TAG, "User cancelled the purchase");
            } else {
                // Handle any other error codes.
                Log.e(TAG, billingResult.getDebugMessage());
            }
        };

        // Every purchase update from this client goes to the listener above.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        startConnection();

        // set purchase click listeners
        findViewById(R.id.product1View).setOnClickListener(view -> launchPurchaseFlow("tier1"));
        findViewById(R.id.product1description).setOnClickListener(view -> launchPurchaseFlow("tier1"));
        findViewById(R.id.imageBronze).setOnClickListener(view -> launchPurchaseFlow("tier1"));

        findViewById(R.id.product2View).setOnClickListener(view -> launchPurchaseFlow("tier2"));
        findViewById(R.id.product2description).setOnClickListener(view -> launchPurchaseFlow("tier2"));
        findViewById(R.id.imageSilver).setOnClickListener(view -> launchPurchaseFlow("tier2"));

        findViewById(R.id.product3View).setOnClickListener(view -> launchPurchaseFlow("tier4"));
        findViewById(R.id.product3description).setOnClickListener(view -> launchPurchaseFlow("tier4"));
        findViewById(R.id.imageGold).setOnClickListener(view -> launchPurchaseFlow("tier4"));

        findViewById(R.id.allOptionsText).setOnClickListener(view -> revealAllPurchaseOptions());


        // Runs 1500 ms after onCreate and reads the manager fields at that point. With a daily
        // maximum of 20, the silver label reads 110 and the bronze label 50 credits daily.
        Runnable run = () -> {
            int defaultCreditMax = creditManager.max;
            int silverCredit = defaultCreditMax+SILVER_VAL;
            int bronzeCredit = defaultCreditMax+ BRONZE_VAL;

            TextView silverText = findViewById(R.id.silverCreditsInfoText);
            TextView bronzeText = findViewById(R.id.bronzeCreditsInfoText);

            // check if user has already purchased an upgrade
            if (purchaseManager.hasPaid){
                String product = purchaseManager.productPurchased;
                // These product ids count as unlimited, and their dialog closes the activity. Any
                // other paid product shows the current daily amount and leaves the screen open.
                if (product.equals("tier4") || product.equals("tier3") || product.equals("ezcredits4_py") || product.equals("ezcredits4") ||
                        product.equals("ezunlimited_py") || product.equals("ezunlimited_ja")){
                    showProductOwned("You have unlimited credits.", true);
                } else {
                    showProductOwned("You are currently receiving "+defaultCreditMax+" credits everyday.", false);
                }
            }
            String silverInfo = "Start with "+silverCredit+" credits daily";
            String bronzeInfo = "Start with "+(bronzeCredit)+" credits daily";

            silverText.setText(silverInfo);
            bronzeText.setText(bronzeInfo);

            // find info related to discount pricing
            if (!msgManager.discountEnd.isEmpty()){
                isDiscounted = true;
                setDiscounted();
                // show discount alert and information
                if (!msgManager.discountEnd.isEmpty()) {
                    showDiscountInfo(msgManager.discountEnd);
                }
                startConnection();
            }

        };
        runHandler.postDelayed(run, 1500);

        // set views invisible
        findViewById(R.id.cardView1).setVisibility(View.GONE);
        findViewById(R.id.cardView2).setVisibility(View.GONE);
        findViewById(R.id.popularBanner).setVisibility(View.INVISIBLE);

        // adjust content view to an experiment
        String purchaseExperiment = this.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
                .getString("purchase_title", "thanks");
        if (purchaseExperiment.equals("invest")){
            titleText.setText("Invest in your learning with an upgrade");
        } else if (purchaseExperiment.equals("stats")){
            titleText.setText("Students who upgrade are 4x more likely to complete the course!");
        }



    }

    public void revealAllPurchaseOptions(){
        findViewById(R.id.allOptionsText).setVisibility(View.GONE);
        // Scales X from 0 to 1 pivoting on the left edge, so the banner grows to the right over
        // 650 ms, and fillAfter keeps the final state.
        Animation slideAnim = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        slideAnim.setFillAfter(true);
        slideAnim.setDuration(650);

        findViewById(R.id.cardView1).setVisibility(View.VISIBLE);
        findViewById(R.id.cardView2).setVisibility(View.VISIBLE);
        findViewById(R.id.popularBanner).setVisibility(View.VISIBLE);
        findViewById(R.id.popularBanner).startAnimation(slideAnim);

    }

    public void showProductOwned(String msg ,boolean finishAfter){
        // Both dialogs write the shared dialog field, which their OK button dismisses. They cannot
        // be cancelled with back or an outside tap, so OK is the only way out.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(msg)
                .setPositiveButton("OK ", (dialogInterface, i) -> {
                    dialog.dismiss();
                    if (finishAfter)
                        finish();
                }).setCancelable(false);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    public void showDiscountInfo(String date){
        // The date string is shown exactly as the message manager holds it.
        String info = "Don't miss out on the opportunity to benefit from the current prices! \nThe clock is ticking, as the upgrade prices are set to increase in just "+date;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(info)
                .setPositiveButton("OK ", (dialogInterface, i) -> {
                    dialog.dismiss();
                }).setCancelable(false);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    // set discounted pricing
    public void setDiscounted(){
        // update view
        findViewById(R.id.productPreDiscountPrice).setVisibility(View.VISIBLE);
        // show the strikethrough over the old price
        findViewById(R.id.imageStrikethrough).setVisibility(View.VISIBLE);

        // Rebinds the third card's three views to tier3, replacing the tier4 listeners set in
        // onCreate.
        findViewById(R.id.product3View).setOnClickListener(view -> launchPurchaseFlow("tier3"));
        findViewById(R.id.product3description).setOnClickListener(view -> launchPurchaseFlow("tier3"));
        findViewById(R.id.imageGold).setOnClickListener(view -> launchPurchaseFlow("tier3"));
    }

    /**
     * Queries all four in-app ids in one request and fills the views from the billing callback.
     * The result list also replaces myProductDetailsList, which launchPurchaseFlow searches.
     */
    private void loadProducts(){
        // look up all products - tier 3 is only for discounted pricing
        productList = Arrays.asList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("tier1")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("tier2")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("tier3")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("tier4")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    myProductDetailsList=productDetailsList;
                    try {
                        for (ProductDetails productDetails: productDetailsList) {
                            TextView description=null, price=null;
                            // tier1 and tier2 always fill their own cards. With a discount, tier3
                            // fills the third card and tier4 only sets the crossed-out price;
                            // without one, any other id fills the third card.
                            if (productDetails.getProductId().equals("tier1")) {
                                description = findViewById(R.id.product1description);
                                price = findViewById(R.id.product1price);
                            } else if (productDetails.getProductId().equals("tier2")) {
                                description = findViewById(R.id.product2description);
                                price = findViewById(R.id.product2price);

                            } else if (isDiscounted){
                                if (productDetails.getProductId().equals("tier3")){
                                    description = findViewById(R.id.product3description);
                                    price = findViewById(R.id.product3price);
                                }
                                if (productDetails.getProductId().equals("tier4")){
                                    TextView preDiscountPrice = findViewById(R.id.productPreDiscountPrice);
                                    preDiscountPrice.setText(productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                }
                            } else {
                                description = findViewById(R.id.product3description);
                                price = findViewById(R.id.product3price);
                            }
                            // the full-price product only fills the pre-discount label
                            if (description == null || price == null)
                                continue;
                            description.setText(productDetails.getDescription());
                            String priceText = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            price.setText(priceText);
                        }
                    } catch (NullPointerException e){
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Unable to retrieve data, please try again", Toast.LENGTH_SHORT).show();
                        this.finish();
                    }
                }
        );
    }

    /**
     * Does nothing until loadProducts has stored the product list; the first stored entry whose id
     * matches is used.
     */
    private void launchPurchaseFlow(String productID) {
        ProductDetails productDetails=null;
        if (myProductDetailsList!=null){
            for(ProductDetails product: myProductDetailsList) {
                if (product.getProductId().equals(productID)) {
                    productDetails=product;
                    break;
                }
            }
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(productDetails)
                                    .build()
                    );

            try {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
                // The billing result only says whether the flow launched; the purchase outcome
                // arrives later through the purchases-updated listener.
                BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                Log.d(TAG, "billingFlow Response Code: " +billingResult.getResponseCode());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Consumes the purchase so the same in-app product can be bought again, then grants it inside
     * the consume callback.
     */
    void handlePurchase(Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Handle the success of the consume operation.
                if (purchaseManager.hasPaid || purchase.getOrderId().startsWith("GPA.")){
                    Log.d(TAG, "Consumption successful. Provisioning."+purchase.getSkus());
                    String productID = (String) purchase.getProducts().get(0);
                    // Each tier adds its credit bonus, records the order with the user's name and
                    // email, and stores a result message for the caller.
                    if (productID.equals("tier1")){
                        creditManager.applyCreditBonus(BRONZE_VAL);
                        purchaseManager.updatePurchases("tier1", purchase.getOrderId(), user_name, user_email);
                        successNotificationAndClose("You will now receive "+BRONZE_VAL+" additional credits everyday");
                    } else if (productID.equals("tier2")){
                        creditManager.applyCreditBonus(SILVER_VAL);
                        purchaseManager.updatePurchases("tier2", purchase.getOrderId(), user_name, user_email);
                        successNotificationAndClose("You will now receive "+SILVER_VAL+" additional credits everyday");
                    } else if (productID.equals("tier3")){
                        creditManager.applyCreditBonus(UNLIMITED_VAL);
                        purchaseManager.updatePurchases("tier3", purchase.getOrderId(), user_name, user_email);
                        successNotificationAndClose("You will now have unlimited credits");
                    } else if (productID.equals("tier4")){
                        creditManager.applyCreditBonus(UNLIMITED_VAL);
                        purchaseManager.updatePurchases("tier4", purchase.getOrderId(), user_name, user_email);
                        successNotificationAndClose("You will now have unlimited credits");
                    }
                    // Finishes after any consumed purchase that passed the check above, including
                    // ids that match none of the branches.
                    this.finish();
                }else {
                    // Handle error responses.
                    Log.d(TAG, "Error while consuming: ");
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    loadProducts();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection
                startConnection();
            }
        });
    }

    /**
     * Only sets the result intent; handlePurchase finishes the activity right after calling this.
     */
    void successNotificationAndClose(String msg){
        Intent resultIntent = new Intent();
        resultIntent.putExtra("message", msg);
        setResult(Activity.RESULT_OK, resultIntent);
    }
}
