/*
 * Builds one create-screen page from its poll flag, checks the form when the post button is
 * pressed and sends it through RestContext.CreateThreadApi with the topic slug saved in
 * SharedPref. The checks run in order: an empty trimmed title stops first, then a poll with fewer
 * than two options. Only a form that passes both reaches post, which holds the screen behind a
 * progress dialog until the callback answers.
 */
package com.obvomex.ObvoMex.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.data.RestContext
import com.obvomex.ObvoMex.ecourse.util.showToast
import com.obvomex.ObvoMex.ui.activity.BaseActivity
import com.obvomex.ObvoMex.utils.OnResultListener
import com.obvomex.ObvoMex.utils.SharedPref

/**
 * A page of the create screen: a discussion (title and text) or a poll (question and one option a
 * line). It posts the thread to the chosen topic and closes the screen once the server has it.
 */
class CreateThreadFragment : Fragment(R.layout.fragment_create_thread) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireArguments throws unless the fragment was made through newInstance, which always
        // sets this flag.
        val isPoll = requireArguments().getBoolean(ARG_POLL)
        val etTitle = view.findViewById<EditText>(R.id.et_title)
        val etContent = view.findViewById<EditText>(R.id.et_content)
        if (isPoll) {
            etTitle.setHint(R.string.poll_question_hint)
            etContent.setHint(R.string.poll_options_hint)
        }
        view.findViewById<View>(R.id.btn_post).setOnClickListener {
            val host = requireActivity() as BaseActivity
            val title = etTitle.text.toString().trim()
            // For a poll the text is split into lines, each trimmed, and blank lines dropped: Yes,
            // No and a trailing newline give two options.
            val options = if (isPoll) etContent.text.lines().map { it.trim() }.filter { it.isNotEmpty() } else emptyList()
            when {
                title.isEmpty() -> showToast(host, getString(R.string.empty_title_error))
                isPoll && options.size < 2 -> showToast(host, getString(R.string.poll_options_error))
                else -> post(host, title, if (isPoll) "" else etContent.text.toString(), options, isPoll)
            }
        }
    }

    private fun post(host: BaseActivity, title: String, body: String, options: List<String>, isPoll: Boolean) {
        host.showProgressDialog(R.string.dialog_progress_title)
        RestContext.CreateThreadApi(
            SharedPref.getInstance(host).slugValue, title, body, if (isPoll) "poll" else "discussion", options,
            object : OnResultListener<Response> {
                override fun onResult(result: Response?) {
                    // Dismissed before either branch, so the dialog closes on success, on failure
                    // and on a null result alike; only a successful response finishes the
                    // activity.
                    host.dismissProgressDialog()
                    if (result?.isSuccess == true) host.finish() else host.showResponseError(result)
                }
            })
    }

    companion object {
        private const val ARG_POLL = "poll"

        fun newInstance(isPoll: Boolean) = CreateThreadFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_POLL, isPoll) }
        }
    }
}
