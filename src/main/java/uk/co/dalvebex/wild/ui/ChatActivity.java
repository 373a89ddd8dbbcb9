/*
 * Shows the activity_chat layout and does nothing else; it holds no state and handles no input
 * itself.
 */
package uk.co.dalvebex.wild.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.dalvebex.wild.R;

public class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

    }
}
