package app.error.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * The activity that shows it supplies the dialog context and is finished on Close.
 */
class ServerErrorDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return requireActivity().let { appActivity ->
            // Используем AlertDialog
            val builder = AlertDialog.Builder(appActivity)
            builder.setTitle("Server Error")
                .setMessage("Please try again later")
                .setPositiveButton("Close") { dialog, _ ->
                    dialog.cancel()
                    // Close exits the screen; this dialog offers no retry.
                    appActivity.finish()
                }
            builder.create()
        }
    }
}
