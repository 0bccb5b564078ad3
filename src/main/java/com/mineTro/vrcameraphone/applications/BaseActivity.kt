/*
 * Base activity for subclasses. It creates a preferences helper in onCreate, logs resume and
 * pause, and offers toast shortcuts and chainable action-bar setters.
 */
package com.mineTro.vrcameraphone.applications

import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mineTro.vrcameraphone.utils.Log
import com.mineTro.vrcameraphone.utils.SettingPrefs

open class BaseActivity : AppCompatActivity() {
    /**
     * Set only in onCreate. Reading it before super.onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: SettingPrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built from the application context, so the helper holds no reference to this activity.
        prefs = SettingPrefs(this.applicationContext)
    }

    override fun onResume() {
        super.onResume()
        // simpleName is the runtime subclass name, giving for example "[MainActivity] onResume()".
        Log.d("[%s] onResume()", this.javaClass.simpleName)
    }

    override fun onPause() {
        super.onPause()
        Log.d("[%s] onPause()", this.javaClass.simpleName)
    }

    fun showShortToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    fun showLongToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    fun addTextToActionBar(title: String): BaseActivity {
        // Passes an empty subtitle, which clears any subtitle shown before.
        return addTextToActionBar(title, "")
    }

    fun addTextToActionBar(title: String, subTitle: String = ""): BaseActivity {
        if (supportActionBar != null)
            supportActionBar?.title = title
        if (supportActionBar != null)
            supportActionBar?.subtitle = subTitle
        // Returns this for chaining. Without an action bar, nothing changes.
        return this
    }

    fun setActionBarElevation(value: Float): BaseActivity {
        // Elevation is set only on Lollipop and above; older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (supportActionBar != null)
                supportActionBar?.elevation = value
        }
        return this
    }
}
