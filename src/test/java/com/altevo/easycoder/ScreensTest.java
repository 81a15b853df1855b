/*
 * Drives the app's screens in Robolectric and checks what each one hands to the next: onboarding
 * answers saved in the "settings" preferences, ratings, support messages, discounts, shared posts
 * and likes, published code, program pages and purchases. Each test builds its activity from an
 * Intent carrying the extras that screen reads. It then clicks views and checks toasts, dialogs
 * and started intents, and reads or writes the backend under BACKEND directly. Results that arrive
 * later are checked through waitFor rather than asserted at once.
 */
package com.altevo.easycoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestCase {
    /**
     * Root of the backend that the app talks to; the tests also post to it directly, to set up
     * support messages and discounts and to read likes back.
     */
    static final String BACKEND = "https://backend.example/ezcoder/app/";

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the text of the most recent dialog from the standard android.R.id.message view. With
     * no dialog shown, getLatestDialog gives null and this throws, which is why the purchase test
     * checks for a dialog first.
     */
    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void onboardingSavesTheAnswersAndRestartsTheAppBeginnersSkippingTheObjective() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.continueBtn).performClick();
        intro.findViewById(R.id.btnBeginner).performClick();
        intro.findViewById(R.id.continueBtn2).performClick();
        // A beginner goes from the experience step straight to screen4, so no objective is asked,
        // yet the objective is still saved as "learn" below.
        assertTrue(visible(intro.screen4));
        intro.findViewById(R.id.cardAVidTutorials).performClick();
        intro.findViewById(R.id.cardBProjects).performClick();
        // The third card ends onboarding by restarting the app, so the click runs inside
        // refusingExit to keep that restart from ending the test run.
        refusingExit(() -> intro.findViewById(R.id.cardCCareer).performClick());

        SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals("learn", settings.getString("objective", null));
        // Beginner is stored as experience 1, while the summary below keeps the readable labels.
        assertEquals(1, settings.getInt("experience", 0));
        // The summary holds one "Label: answer" line per question, each ending in a newline,
        // including the objective the beginner was never asked.
        assertEquals("Experience: Beginner\nObjective: Learn to code\nPreferred Learning Style: Video tutorials\n"
                + "Learning Priorities: Build projects quickly\nMain goal: A career in programming\n", settings.getString("goals_summary", null));
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Finishing onboarding also leads to a video being cached; the test passes only once
        // CacheManager can find code-film1.
        waitFor(() -> new CacheManager().searchForVideo(app, "code-film1") != null);
    }

    @Test
    public void challengersGoStraightToTheGoals() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.continueBtn).performClick();
        intro.findViewById(R.id.btnAdvanced).performClick();
        intro.findViewById(R.id.continueBtn2).performClick();
        // Advanced users are asked the objective on screen3; the challenge card jumps on to
        // screen6 and skips screen4, the learning-style step of the beginner path.
        assertTrue(visible(intro.screen3));
        intro.findViewById(R.id.cardChallenge).performClick();
        assertTrue(visible(intro.screen6));
        assertFalse(visible(intro.screen4));
    }

    /**
     * Opens the rating screen for the Loops lesson; the lesson name given here reappears in the
     * low-rating title.
     */
    RateActivity rate(String user) {
        Intent intent = new Intent(app, RateActivity.class).putExtra("lesson", "Loops").putExtra("userID", user).putExtra("name", "Ada");
        return Robolectric.buildActivity(RateActivity.class, intent).setup().get();
    }

    @Test
    public void aLowRatingIsSentAndOpensTheMessageScreen() {
        RateActivity rate = rate(newUser());
        // Confirming before any star is chosen only shows a toast and starts nothing.
        rate.confirm.performClick();
        assertEquals("Please select a rating", ShadowToast.getTextOfLatestToast());

        rate.star2.performClick();
        // Choosing star2 fills the stars up to it and leaves the later ones empty, checked through
        // the drawable resource each image was created from.
        assertEquals(R.drawable.star, shadowOf(rate.star2.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.star_empty, shadowOf(rate.star3.getDrawable()).getCreatedFromResId());
        rate.confirm.performClick();
        Intent message = nextStarted();
        assertEquals(MessageActivity.class.getName(), message.getComponent().getClassName());
        // Two stars count as a low rating, so the rating screen opens the message screen with this
        // title and finishes itself.
        assertTrue(message.getStringExtra("title").startsWith("You gave the Loops lessons a low rating."));
        assertTrue(rate.isFinishing());
    }

    @Test
    public void fiveStarsAskForAStoreReviewUntilTheUserSaysNever() {
        RateActivity first = rate(newUser());
        first.star5.performClick();
        first.confirm.performClick();
        assertEquals("Please help us out - Your Play Store Reviews make a difference!.", dialogMessage());
        // The negative button is the "never" answer, and it is remembered beyond this user.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        RateActivity second = rate(newUser());
        second.star5.performClick();
        second.confirm.performClick();
        // A new user giving five stars sees no store dialog and the screen simply finishes, so the
        // earlier refusal was stored for the app and not for the user.
        assertTrue(second.isFinishing());

        // Yes, on a device without an app store
        second.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("ask_store_rating", true).commit();
        // getPreferences writes the private preferences shared by every RateActivity, turning the
        // store question back on. With checkActivities(true), Robolectric throws
        // ActivityNotFoundException for an intent that nothing resolves, so the store link fails
        // and the app shows its no-store toast.
        shadowOf(app).checkActivities(true);
        RateActivity third = rate(newUser());
        third.star5.performClick();
        third.confirm.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("No app store was found to open", ShadowToast.getTextOfLatestToast());
        assertTrue(third.isFinishing());
    }

    @Test
    public void aMessageFromSupportIsShownAndTheUserWritesBack() {
        String user = newUser();
        // Posts a support message addressed to the user through reply_to; this is what
        // checkForMessage then finds.
        post(BACKEND + "code-database/update_messages.php", "reply_to=" + user + "&message=Your+account+is+ready");
        new MessageManager(user, app).checkForMessage();
        // checkForMessage only records an intent for MessageActivity, so the test builds the
        // activity from that intent itself.
        Intent shown = awaitStarted();
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, shown).setup().get();
        assertEquals("Your account is ready", text(message, R.id.msgTitle));

        ((EditText) message.findViewById(R.id.msgBox)).setText("Thank you");
        // Closing with text in the box sends it as the reply and finishes; the "Message Sent"
        // toast comes once the backend answers.
        message.findViewById(R.id.closeBtn).performClick();
        assertTrue(message.isFinishing());
        waitFor(() -> "Message Sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDiscountCountsDownAndSwitchesTheUpgradeToTheDiscountedProduct() {
        // Worked value: 2 × 86400 + 3600 + 90 seconds is 2 days, 1 hour and 1 minute 30 seconds.
        // The extra 30 seconds keep the minute count at 1 while the test waits, so the expected
        // text stays the same.
        long end = System.currentTimeMillis() / 1000 + 2 * 86400 + 3600 + 90;
        post(BACKEND + "announcements/discount-android", "time=" + end);
        try {
            MessageManager messageManager = new MessageManager(newUser(), app);
            // discountEnd is filled in from the backend after the manager is built, so the test
            // waits for it.
            waitFor(() -> messageManager.discountEnd.equals("2 days, 1 hour, and 1 minute."));

            Intent intent = new Intent(app, PurchaseActivity.class).putExtra("userID", newUser());
            PurchaseActivity upgrade = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
            // The discounted product3 shows $14.99 and the full $24.99 is struck through, the
            // tier3 and tier4 prices of the billing catalogue.
            waitFor(() -> text(upgrade, R.id.product3price).equals("$14.99"));
            assertEquals("$24.99", text(upgrade, R.id.productPreDiscountPrice));
            assertTrue(visible(upgrade.findViewById(R.id.imageStrikethrough)));
            assertTrue(dialogMessage().endsWith("set to increase in just 2 days, 1 hour, and 1 minute."));
        } finally {
            // Clearing the time ends the discount even when an assertion fails, so it does not
            // outlast this test.
            post(BACKEND + "announcements/discount-android", "time=");
        }
    }

    @Test
    public void anotherUsersPostIsShownAndCanBeLikedAndUnliked() {
        // Appending a fresh user id to the module name gives this test its own module, so get_post
        // can only return the post written here.
        String module = "Loops " + newUser();
        Intent write = new Intent(app, PostSummaryActivity.class).putExtra("userID", newUser()).putExtra("module", module).putExtra("name", "Ada");
        PostSummaryActivity writer = Robolectric.buildActivity(PostSummaryActivity.class, write).setup().get();
        ((EditText) writer.findViewById(R.id.msgBox)).setText("A loop repeats steps");
        writer.findViewById(R.id.closeBtn).performClick();
        waitFor(() -> "Post Shared".equals(ShadowToast.getTextOfLatestToast()));

        String reader = newUser();
        Intent read = new Intent(app, PostSummaryActivity.class).putExtra("userID", reader).putExtra("module", module).putExtra("name", "Bo");
        PostSummaryActivity post = Robolectric.buildActivity(PostSummaryActivity.class, read).setup().get();
        // closeBtn2 asks for another user's post on the module instead of writing one; the post
        // views appear only after it loads.
        post.findViewById(R.id.closeBtn2).performClick();
        waitFor(() -> post.findViewById(R.id.authorTextView) != null);
        assertEquals("Ada", text(post, R.id.authorTextView));
        assertEquals("A loop repeats steps", text(post, R.id.postTextView));
        assertEquals("Ada shared a post with you", text(post, R.id.postNotifyText));
        waitFor(() -> post.photo != null);

        ImageView like = post.findViewById(R.id.imageButtonLike);
        like.performClick();
        // The count and the heart change at once on the click, while the backend is updated
        // afterwards and checked separately.
        assertEquals("1", text(post, R.id.likesCountText));
        assertEquals(R.drawable.heart_filled, shadowOf(like.getDrawable()).getCreatedFromResId());
        String postsForOthers = BACKEND + "code-database/get_post.php";
        // Reading get_post as another user (user_id=x) shows the like count stored on the server.
        waitFor(() -> post(postsForOthers, "lang=java&user_id=x&module=" + module).contains("\"likes\":1"));
        // A second click removes the like, taking both the shown count and the stored one back to
        // 0.
        like.performClick();
        assertEquals("0", text(post, R.id.likesCountText));
        waitFor(() -> post(postsForOthers, "lang=java&user_id=x&module=" + module).contains("\"likes\":0"));
    }

    @Test
    public void publishedCodeIsSharedAsALinkThatServesItAndUsesCredits() {
        Intent intent = new Intent(app, PublishCodeActivity.class).putExtra("code", "public class Main {}").putExtra("userID", newUser());
        PublishCodeActivity publish = Robolectric.buildActivity(PublishCodeActivity.class, intent).setup().get();
        // Publishing shares the code as a link through a chooser, which wraps the send intent in
        // EXTRA_INTENT.
        publish.findViewById(R.id.publishBtn).performClick();
        Intent chooser = awaitStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Fetching the link returns the published code, so the link serves it.
        assertEquals("class Main {}", get(link));
        // 3 of the 20 daily credits
        waitFor(() -> publish.creditManager.remaining == 17);
    }

    @Test
    public void aProgramPageComesFromTheBackendAndAGivenPageIsSharedAsAnApplication() {
        Intent page = new Intent(app, ProgramWebPageActivity.class).putExtra("webpage", "hello-world.html");
        ProgramWebPageActivity programPage = Robolectric.buildActivity(ProgramWebPageActivity.class, page).setup().get();
        // The page name from the "webpage" extra is resolved against the backend's programs
        // folder.
        String url = shadowOf(programPage.myWebView).getLastLoadedUrl();
        assertEquals("https://backend.example/ezcoder/programs/hello-world.html", url);
        assertTrue(get(url).contains("<h1>Hello World</h1>"));
        // The page's code arrives separately from the display, so the share button is pressed only
        // once it is there.
        waitFor(() -> programPage.code != null && !programPage.code.isEmpty());
        programPage.findViewById(R.id.shareWebBtn).performClick();
        // Sharing starts an intent whose "code" extra holds exactly the page's contents.
        assertEquals(get(url), nextStarted().getStringExtra("code"));

        // Without a "webpage" extra the page comes from "htmlData" instead, and the user id for
        // publishing is taken from settings, not from the intent.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("user_ID", "page-user").commit();
        Intent html = new Intent(app, ProgramWebPageActivity.class).putExtra("htmlData", "<p>UI</p>");
        ProgramWebPageActivity htmlPage = Robolectric.buildActivity(ProgramWebPageActivity.class, html).setup().get();
        assertEquals("<p>UI</p>", shadowOf(htmlPage.myWebView).getLastLoadDataWithBaseURL().data);
        htmlPage.findViewById(R.id.shareWebBtn).performClick();
        Intent publish = nextStarted();
        assertEquals(PublishCodeActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals("page-user", publish.getStringExtra("userID"));
        assertTrue(publish.getBooleanExtra("isHTML", false));
    }

    @Test
    public void onlyAPurchaseTheStoreDeliversUpgradesAndThenItIsOwned() throws JSONException {
        String user = newUser();
        Intent intent = new Intent(app, PurchaseActivity.class).putExtra("userID", user).putExtra("name", "Ada").putExtra("email", "ada@example.com");
        PurchaseActivity upgrade = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        // Prices come from the billing product query, so the screen is ready only once the $6.99
        // tier2 price is shown.
        waitFor(() -> text(upgrade, R.id.product2price).equals("$6.99"));
        upgrade.findViewById(R.id.allOptionsText).performClick();
        assertTrue(visible(upgrade.findViewById(R.id.cardView2)));
        // Choosing the product launches a billing flow. The billing client used here always ends
        // that flow as cancelled, so the screen stays open.
        upgrade.findViewById(R.id.product2View).performClick();
        waitFor(() -> text(upgrade, R.id.silverCreditsInfoText).equals("Start with 110 credits daily"));
        assertFalse(upgrade.isFinishing());

        // Hands the app a tier2 purchase as the store would after a payment; only this delivery,
        // not the click above, completes a purchase.
        upgrade.billingClient.deliverPurchaseForTest(new Purchase("{\"orderId\":\"GPA.3301-1\",\"productIds\":[\"tier2\"],\"purchaseToken\":\"token-1\"}", ""));
        waitFor(upgrade::isFinishing);
        // The message counts only what tier2 adds, 90 credits; the 110 shown elsewhere is that
        // plus the 20 daily credits.
        assertEquals("You will now receive 90 additional credits everyday", shadowOf(upgrade).getResultIntent().getStringExtra("message"));
        waitFor(() -> app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("paid", false));

        // Reopening with the same intent finds the purchase already owned and reports the full 110
        // daily credits instead of offering products.
        PurchaseActivity again = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        // The null check comes first, because dialogMessage throws while no dialog has been shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogMessage().equals("You are currently receiving 110 credits everyday."));
        assertEquals("tier2", again.purchaseManager.productPurchased);
    }
}
