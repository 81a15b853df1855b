/*
 * Lets a user write a short post about a learning module, then shows one post by another user
 * fetched from the backend. onCreate builds the compose screen from the intent extras. Post sends
 * the text through postMessage and then calls getPost, while Cancel only calls getPost. getPost's
 * reply either goes to showUserPost, which swaps in the post layout, or ends the activity. In the
 * post view the heart button toggles isLiked and likeCount on screen and sends the new state
 * through likePost, which reads isLiked when its request is sent.
 */
package com.altevo.easycoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostSummaryActivity extends AppCompatActivity {
    String module = "coding";
    /**
     * The author name sent with a new post; it stays "someone" unless both the "module" and "name"
     * extras are present.
     */
    String name = "someone";
    String TAG = "PostManager";
    RequestQueue queue;
    String userID;
    String codeLanguage = "java";
    String domainSite;
    /**
     * Written by the download thread in showUserPost and polled on the main thread until it is
     * non-null.
     */
    Bitmap photo;
    ImageView profilePic;
    Handler rHandler = new Handler();
    /**
     * Like state of the post on screen; likePost reads it to choose "add" or "remove".
     */
    Boolean isLiked = false;
    int likeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message);
        EditText msg = findViewById(R.id.msgBox);
        TextView msgTitle = findViewById(R.id.msgTitle);
        Button postbutton = findViewById(R.id.closeBtn);
        Button cancelbutton = findViewById(R.id.closeBtn2);
        // Backend domain from the saved remote config, or the built-in default if none is saved.
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        domainSite = sharedPref.getString("main_domain", getString(R.string.defaultBackendDomain));

        // Set up Bundle
        Bundle inB = getIntent().getExtras();
        if (inB != null) {
            // Get User id
            userID = inB.getString("userID");

            // Change module info
            if (inB.containsKey("module") && inB.containsKey("name")) {
                // Both extras must be present; otherwise module and name keep their defaults.
                module = inB.getString("module");
                name = inB.getString("name");
                msgTitle.setText("Help someone learn.\n How would you describe " + module + " "
                        + "to someone who wants to learn about it?");

                if (codeLanguage.equals("python")) {
                    msgTitle.setText("Help someone learn.\n How would you describe Python " + module + " "
                            + "to someone who wants to learn about it?");
                } else if (codeLanguage.equals("java")) {
                    // codeLanguage keeps its initial "java" in this class, so this branch replaces
                    // the title set just above.
                    msgTitle.setText("Help someone learn.\n How would you describe Java " + module + " "
                            + "to someone who wants to learn about it?");
                }
            }
            if (inB.containsKey("title")) {
                // An explicit "title" extra overrides any title built above.
                msgTitle.setText(inB.getString("title"));
            }

        }
        msg.setHint("Enter what you have learned about " + module +
                " here. \nYour post may be visible to other users");
        postbutton.setText("Post");
        // An empty box only changes the hint and returns, leaving the button enabled so the user
        // can try again.
        postbutton.setOnClickListener(view -> {

            if (msg.getText().toString().isEmpty()) {
                msg.setHint("You didn't enter anything");
                // stays on the empty box, so that the user can write a post
                return;
            } else {
                // The text goes through safeString before upload, so NUL, quotes, backspace and
                // backslashes are replaced first.
                postMessage(safeString(msg.getText().toString()));
            }
            // Disabled once a post is sent, so more taps cannot send it again while the next post
            // is being fetched.
            postbutton.setEnabled(false);
            getPost(false);
        });
        cancelbutton.setVisibility(View.VISIBLE);
        // Cancel skips posting and goes straight to fetching a post; the activity ends if none
        // comes back.
        cancelbutton.setOnClickListener(view -> getPost(false));
        // The queue must exist before getPost(true) below and before any button tap.
        queue = Volley.newRequestQueue(getApplicationContext());

        //Check if we should only check for posts
        if (inB != null) {
            // getPostOnly skips the compose screen: the post layout shows while the request, which
            // carries min_likes = 3, is pending.
            if (inB.containsKey("getPostOnly") && inB.getBoolean("getPostOnly")) {
                setContentView(R.layout.post);
                getPost(true);
            }
        }

    }

    /**
     * Replaces the whole content view with the post layout, so the compose views from onCreate are
     * no longer on screen. The like listener captures postId, so each tap is reported against this
     * post.
     */
    public void showUserPost(String photoUrl, String author, String post, Boolean isLiked, String postId, int likeCount) {
        setContentView(R.layout.post);
        profilePic = findViewById(R.id.profilePicImageView);
        profilePic.setClipToOutline(true);
        TextView authorTextView = findViewById(R.id.authorTextView);
        TextView postTextView = findViewById(R.id.postTextView);
        TextView titleTextView = findViewById(R.id.titleTextView);
        TextView likesCountView = findViewById(R.id.likesCountText);
        Button viewButton = findViewById(R.id.viewPostButton);
        authorTextView.setText(author);
        titleTextView.setText(module + ":");
        postTextView.setText(post);
        // Kept in fields because the like listener changes them and likePost reads isLiked later.
        this.isLiked = isLiked;
        this.likeCount = likeCount;
        ImageButton closeBtn = findViewById(R.id.imageButtonClose);
        closeBtn.setOnClickListener(view -> {
            finish();
        });
        //Heart button Logic
        ImageButton likeBtn = findViewById(R.id.imageButtonLike);
        likeBtn.setOnClickListener(view -> {
            // The assignment flips isLiked first and the test sees the new value, so this branch
            // runs when the post has just been unliked. Example: liked with 1 like, then a tap
            // gives isLiked false and a count of 0, the counter is hidden, and likePost sends
            // "remove".
            if (!(this.isLiked = !this.isLiked)) {
                //draw not liked
                likeBtn.setImageResource(R.drawable.heart);
                this.likeCount--;
                likesCountView.setText("" + this.likeCount);
            } else {
                //draw liked
                likeBtn.setImageResource(R.drawable.heart_filled);
                this.likeCount++;
                likesCountView.setText("" + this.likeCount);
            }
            // Zero likes hides the counter rather than showing 0.
            likesCountView.setVisibility(this.likeCount > 0 ? View.VISIBLE : View.GONE);
            likePost(postId);
        });
        viewButton.setOnClickListener(view -> {
            View postNotifyLayout = findViewById(R.id.postNotifyLayout);
            postNotifyLayout.setVisibility(View.GONE);
        });

        // Android forbids network I/O on the main thread, so the picture is downloaded and decoded
        // on a new thread; a failure is only printed and leaves photo null.
        new Thread(() -> {
            try {
                try (InputStream in = new URL(photoUrl).openConnection().getInputStream()) {
                    photo = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        // Poll until the photo has been downloaded, then show it
        Runnable r = new Runnable () {
            @Override
            public void run() {
                if(photo != null) {
                    profilePic.setImageBitmap(photo);
                } else {
                    // Checks again every 10 ms; only this main-thread runnable touches profilePic.
                    rHandler.postDelayed(this,10);
                }
            }
        };
        rHandler.post(r);

        //Logic to show a like initially or not
        if(this.isLiked) {
            likeBtn.setImageResource(R.drawable.heart_filled);
        } else {
            likeBtn.setImageResource(R.drawable.heart);
        }
        // With no likes the counter keeps the visibility set in the layout.
        if(likeCount > 0) {
            likesCountView.setText("" + this.likeCount);
            likesCountView.setVisibility(View.VISIBLE);
        }
        TextView postNotifyText = findViewById(R.id.postNotifyText);
        postNotifyText.setText(author + " shared a post with you");
        View postNotifyLayout = findViewById(R.id.postNotifyLayout);
        // The banner saying who shared the post shows first; the view button hides it.
        postNotifyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the text with author, user ID, language and module; getParams captures msg and sends
     * it as given.
     */
    public void postMessage(String msg) {

        String url = "https://" + domainSite + "/ezcoder/app/code-database/update_posts.php";
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d(TAG, response);
                    // Uses the application context, which stays usable even if getPost has already
                    // ended this activity.
                    Toast.makeText(getApplicationContext(), "Post Shared", Toast.LENGTH_SHORT).show();
                }, error -> {
            Log.e(TAG, error.toString());
            Toast.makeText(getApplicationContext(), "Unable to share post", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("author", name);
                params.put("user_id", userID);
                params.put("message", msg);
                params.put("language", codeLanguage);
                params.put("module", module);
                return params;
            }
        };

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }
    /**
     * Asks the backend for one post for this language, module and user. A reply with success 1 and
     * all of photo, author, post, isLiked, id and likes goes to showUserPost. Any other success
     * value, a JSON error or a network error ends the activity.
     */
    public void getPost(boolean minLikes) {

        String url = "https://" + domainSite + "/ezcoder/app/code-database/get_post.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d(TAG, response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int success = jsonObject.getInt("success");
                        if (success == 1) {
                            String userPhotoURL = jsonObject.getString("photo");
                            String userName = jsonObject.getString("author");
                            String userPost = jsonObject.getString("post");
                            boolean liked = jsonObject.getBoolean("isLiked");
                            String postID = jsonObject.getString("id");
                            int likes = jsonObject.getInt("likes");
                            showUserPost(userPhotoURL, userName, userPost, liked, postID, likes);
                        } else {
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finish();
                    }

                }, error -> {
                    Log.e(TAG, error.toString());
                    // as when there is no post to show
                    finish();
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("lang", codeLanguage);
                params.put("module", module);
                params.put("user_id", userID);
                if (minLikes) {
                    // Sent only on the getPostOnly path.
                    params.put("min_likes", "3");
                }
                return params;
            }
        };

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }
    /**
     * Sends the post ID, the user ID and an action. getParams picks the action from isLiked when
     * Volley builds the body, after the listener has already flipped it.
     */
    public void likePost(String postID) {
        String url = "https://" + domainSite + "/ezcoder/app/code-database/update_likes.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d(TAG, response);

                }, error -> Log.e(TAG, error.toString())) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("post_id", postID);
                params.put("user_id", userID);
                if(isLiked) {
                    params.put("action", "add");
                } else {
                    params.put("action", "remove");
                }
                return params;
            }
        };

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }
    /**
     * Applies the same replacements as MessageManager.safeString: NUL to "0", ' to ’, " to ”,
     * backspace dropped, and each backslash to " &slash ".
     */
    public String safeString(String input) {
        return input.replace("\0","0")
                .replace("'", "\u2019")
                .replace("\"", "\u201D")
                .replace("\b", "")
                .replace("\\", " &slash ");
    }


}
