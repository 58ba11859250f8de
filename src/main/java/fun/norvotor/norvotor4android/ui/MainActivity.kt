package `fun`.norvotor.norvotor4android.ui

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.kamis.proxy.R

/**
 * Launcher: shows the node list, and the add-node screen on top of it; back returns to the list.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, MainFragment()).commit()
        }
        val addNodeButton = findViewById<Button>(R.id.addNodeButton)
        addNodeButton.setOnClickListener {
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, AddNodeFragment())
                .addToBackStack(null).commit()
        }
        supportFragmentManager.addOnBackStackChangedListener {
            addNodeButton.visibility = if (supportFragmentManager.backStackEntryCount == 0) View.VISIBLE else View.GONE
        }
    }
}
