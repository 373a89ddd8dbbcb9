/*
 * Shows the update-required screen with an up button in the action bar. It also shows the current
 * user ID, which the user can quote.
 */
package uk.co.dalvebex.wild.update

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.ViewIds

class UpdateRequiredActivity : AppCompatActivity () {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_required)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val userIdText = findViewById<TextView>(ViewIds.userIdText)
        // The safe call sets the text only when the layout contains userIdText.
        userIdText?.text = "UserID: " + UserProperties.GetUserID()
    }
}
