/*
 * Acts as a launch gate that decides whether and how to open MainActivity. onCreate checks for a
 * validated internet connection, and without one it shows a retry dialog that loops back into the
 * same check. With a connection it asks the server about the installed version, and
 * handleUpdateData then chooses between a testing launch with a target URL, a forced or optional
 * update dialog, or a normal launch. A failed request, an error reply or a reply without data goes
 * straight to MainActivity. Only a reply that carries data can hold the user on this screen.
 */
package ir.valnelor.basina

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import ir.valnelor.basina.api.AppUpdateData
import ir.valnelor.basina.api.AppUpdateResponse
import ir.valnelor.basina.api.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : AppCompatActivity() {
    companion object {
        // Default URL used when testing mode is on
        const val DEFAULT_TEST_URL = "https://app.example/"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        WindowCompat.setDecorFitsSystemWindows(window, true)


        // A MAIN/LAUNCHER intent arriving when this activity is not the task root means the app's
        // task already exists. Finishing here brings that task back instead of stacking a second
        // splash. Returning before setContentView means no layout is inflated.
        if (!isTaskRoot
            && intent?.action == Intent.ACTION_MAIN
            && intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true
        ) {
            finish()
            return
        }

        setContentView(R.layout.activity_splash)

        enforceStatusBarVisible()
        applySystemBarsPadding()


        findViewById<ImageView>(R.id.heartbeatLoader)?.startAnimation(
            AnimationUtils.loadAnimation(this, R.anim.spinner_rotate_slow)
        )


        // Runs only after the layout and the insets listener are set, because any dialog or launch
        // decided later needs them in place.
        checkConnectionAndProceed()
    }

    private fun checkConnectionAndProceed() {
        if (hasInternetConnection()) {
            checkForUpdateAndProceed()
        } else {
            showNoInternetDialog()
        }
    }


    private fun checkForUpdateAndProceed() {
        // Falls back to the same fixed version string whether versionName is null or the package
        // lookup throws.
        val currentVersion = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0.4"
        } catch (e: Exception) {
            "1.0.4"
        }

        // The request is asynchronous, and Retrofit on Android delivers both callbacks on the main
        // thread, so the UI calls in the handlers are made from that thread.
        RetrofitClient.apiService.checkUpdate(currentVersion).enqueue(object : Callback<AppUpdateResponse> {
            override fun onResponse(call: Call<AppUpdateResponse>, response: Response<AppUpdateResponse>) {
                // Non-2xx codes, an empty body and a null data field all lead to a normal launch,
                // so a server problem never blocks the user.
                if (response.isSuccessful && response.body() != null) {
                    val data = response.body()?.data
                    if (data != null) {
                        handleUpdateData(data)
                    } else {
                        proceedToMain()
                    }
                } else {

                    proceedToMain()
                }
            }

            override fun onFailure(call: Call<AppUpdateResponse>, t: Throwable) {

                proceedToMain()
            }
        })
    }

    private fun handleUpdateData(updateData: AppUpdateData) {
        // A reply that comes after the user left the splash shows nothing.
        if (isFinishing || isDestroyed) return
        val status = updateData.status
        // A missing forceUpdate flag is treated as false.
        val forceUpdate = updateData.forceUpdate ?: false
        val downloadLink = updateData.nextVersion?.downloadLink


        // Only this check ignores case. "testing" enters testing mode, but "archived" falls
        // through to a normal launch unless forceUpdate is true.
        if (status.equals("Testing", ignoreCase = true)) {
            val target = updateData.testUrl
                ?: updateData.url
                ?: (downloadLink?.takeIf { it.startsWith("http://") || it.startsWith("https://") })
                ?: DEFAULT_TEST_URL
            proceedToMain(isTesting = true, targetUrl = target)
            return
        }


        // forceUpdate overrides every status except Testing, so a Deprecated reply with
        // forceUpdate true still gets the forced dialog.
        if (status == "Archived" || forceUpdate) {
            showUpdateDialog(isForceUpdate = true, downloadLink = downloadLink)
            return
        }


        if (status == "Deprecated") {
            showUpdateDialog(isForceUpdate = false, downloadLink = downloadLink)
            return
        }


        proceedToMain()
    }

    private fun showUpdateDialog(isForceUpdate: Boolean, downloadLink: String?) {
        val title = if (isForceUpdate) "بروزرسانی اجباری" else "بروزرسانی جدید"
        val message = if (isForceUpdate)
            "نسخه جدیدی از برنامه منتشر شده است و برای ادامه استفاده باید آن را بروزرسانی کنید."
        else
            "نسخه جدیدی از برنامه منتشر شده است. مایل به بروزرسانی هستید؟"


        val dialogView = layoutInflater.inflate(R.layout.dialog_update_app, null)
        val dialog = android.app.Dialog(this)
        dialog.setContentView(dialogView)


        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)


        // A forced dialog can't be closed with back or an outside touch, so the confirm button is
        // the only way out.
        dialog.setCancelable(!isForceUpdate)


        val tvTitle = dialogView.findViewById<TextView>(R.id.tvUpdateTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvUpdateMessage)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)


        tvTitle.text = title
        tvMessage.text = message


        if (isForceUpdate) {

            btnCancel.visibility = View.GONE
            // These casts assume the buttons sit directly in a LinearLayout. With cancel gone, the
            // row is reset for a single confirm button with no start margin.
            val buttonContainer = btnConfirm.parent as LinearLayout
            buttonContainer.weightSum = 1f
            val params = btnConfirm.layoutParams as LinearLayout.LayoutParams
            params.marginStart = 0
            btnConfirm.layoutParams = params
        } else {
            // Regular update - cancel proceeds to main
            btnCancel.setOnClickListener {
                dialog.dismiss()
                proceedToMain()
            }
        }

        // Confirm button - open download link
        btnConfirm.setOnClickListener {
            // Without a link from the server, the link falls back to a store page built from this
            // app's package name.
            val url = downloadLink ?: "https://cafebazaar.ir/app/$packageName"
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            dialog.dismiss()
            // Closes every activity in the task whether the update was forced or optional, so
            // after confirming the user leaves the app.
            finishAffinity()
        }

        dialog.show()
    }

    private fun proceedToMain(isTesting: Boolean = false, targetUrl: String? = null) {
        // The 100 ms post means the activity may finish before the block runs, so the state is
        // checked again inside it.
        Handler(Looper.getMainLooper()).postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            val intent = Intent(this, MainActivity::class.java)


            if (isTesting) intent.putExtra(MainActivity.EXTRA_IS_TESTING, true)
            if (!targetUrl.isNullOrBlank()) intent.putExtra(MainActivity.EXTRA_URL, targetUrl)
            startActivity(intent)

            // Finishing removes the splash from the back stack, and passing 0, 0 turns off the
            // transition animation.
            finish()
            overridePendingTransition(0, 0)
        }, 100)
    }


    private fun hasInternetConnection(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network or no capabilities, the method reports no connection.
        val network: Network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // VALIDATED requires that the system confirmed real internet access, not just an attached
        // network.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    // Show an alert about the missing connection, retry connection on press
    private fun showNoInternetDialog() {
        val dialog = AlertDialog.Builder(this)
            .setTitle("اتصال اینترنت برقرار نیست")
            .setMessage("لطفا اتصال خود به اینترنت را بررسی کنید.")
            .setCancelable(false)
            .setPositiveButton("تلاش مجدد", null) // Set listener after show to avoid auto-dismiss
            .create()

        // The click handler is attached in the show listener so pressing the button does not
        // dismiss the dialog automatically. The handler dismisses it itself and retries after 150
        // ms.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                dialog.dismiss()
                Handler(Looper.getMainLooper()).postDelayed({ checkConnectionAndProceed() }, 150)
            }
        }

        dialog.show()
        // Keep button text in its original case
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isAllCaps = false
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isAllCaps = false
    }

    private fun applySystemBarsPadding() {

        val content = findViewById<View>(android.R.id.content)
        // Only the top and bottom padding take the system bar sizes, while left and right padding
        // stay as they are. The insets are returned so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            v.setPadding(
                v.paddingLeft,
                bars.top,
                v.paddingRight,
                bars.bottom
            )
            insets
        }
        // Asks for insets right away so the padding applies on the first layout.
        ViewCompat.requestApplyInsets(content)
    }


    private fun enforceStatusBarVisible() {
        // Shows the status bar even if a theme or an earlier state hid it.
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.show(WindowInsetsCompat.Type.statusBars())
        controller.isAppearanceLightStatusBars = false // keep status bar icons light
    }
}
