package com.altevo.easycoder;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a message from support (or the title it is given) and lets the user write back.
 */
public class MessageActivity extends AppCompatActivity {
    String userID, name = "", email = "";
    boolean isVIP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
        EditText msg = findViewById(R.id.msgBox);
        TextView msgTitle = findViewById(R.id.msgTitle);
        Button sendButton = findViewById(R.id.closeBtn);
        Button cancelButton = findViewById(R.id.closeBtn2);

        userID = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("user_ID", "");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("message"))
                msgTitle.setText(extras.getString("message"));
            else if (extras.containsKey("title"))
                msgTitle.setText(extras.getString("title"));
            if (extras.getString("user_id") != null)
                userID = extras.getString("user_id");
            if (extras.getString("name") != null)
                name = extras.getString("name");
            if (extras.getString("email") != null)
                email = extras.getString("email");
            isVIP = extras.getBoolean("isVIP");
        }

        sendButton.setText("Send");
        sendButton.setOnClickListener(view -> {
            if (msg.getText().toString().trim().isEmpty()) {
                msg.setHint("You didn't enter anything");
            } else {
                MessageManager messageManager = new MessageManager(userID, getApplicationContext());
                messageManager.priority = isVIP ? 1 : 0;
                messageManager.sendMessage(name, email, messageManager.safeString(msg.getText().toString()));
                finish();
            }
        });
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(view -> finish());
    }
}
