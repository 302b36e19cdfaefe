package com.ixlevia.posters.ui.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.LocaleHelper
import java.util.Locale

/**
 * A [DialogFragment] that displays a spinner for selecting a preview language.
 * This fragment is used to allow the user to choose one of the available languages
 * in which the app's previews will be shown.
 *
 * To open this dialog, use [PreviewLangChangeDialogFragment.Companion.newInstance]
 */
class PreviewLangChangeDialogFragment : DialogFragment() {
    private var listener: LanguageChangeListener? = null

    interface LanguageChangeListener {
        fun onLanguageChanged()
    }

    companion object {
        const val TAG = "PreviewLangChangeDialogFragment"

        /**
         * Spinner positions are indices into this array: the adapter shows it in this order and
         * onItemSelected reads it back by position, so reordering or inserting entries changes
         * which code a position means.
         */
        private val LANG_ARRAY = arrayOf("en", "ru", "es", "pt", "de", "fr", "it")

        /**
         * Factory-like creator for the dialog.
         */
        fun newInstance(): PreviewLangChangeDialogFragment = PreviewLangChangeDialogFragment()
    }


    /**
     * Inflates a spinner where the user can pick a new preview language.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = View.inflate(getContext(), R.layout.spinner_layout, null)
        val spinner = view.findViewById<Spinner>(R.id.spinner)
        setupSpinner(spinner)

        return AlertDialog
            .Builder(requireContext())
            .setTitle("Select new preview language")
            .setView(view)
            .setNegativeButton(R.string.close, null)
            .create()

    }

    /**
     * Set up the spinner adapter and default language state.
     */
    private fun setupSpinner(spinner: Spinner) {
        spinner.adapter = createAdapter()
        val localeStored = LocaleHelper.resolveLocale()
        val selectedLang: String = localeStored.language
        // The stored locale's language code picks the initial row, so a stored region or variant
        // does not affect which row is shown.
        val langIndex = LANG_ARRAY.indexOf(selectedLang)
        spinner.setSelection(langIndex)

        var isInitialSelection = true
        spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (isInitialSelection) {
                    isInitialSelection = false
                    return
                }
                val lang = LANG_ARRAY[position]

                var locale: Locale? = null
                // Takes the first available locale whose language matches, so its country and
                // variant are whatever the platform lists first. If none matches, nothing is saved
                // and the listener is not told.
                for (loc in Locale.getAvailableLocales()) {
                    if (loc.language == lang) {
                        locale = loc
                        break
                    }
                }

                locale?.let {
                    LocaleHelper.saveDebugLocale(it)
                    listener?.onLanguageChanged()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Create an adapter for the spinner containing available language tags.
     */
    private fun createAdapter(): ArrayAdapter<String> {
        val adapter: ArrayAdapter<String> = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, LANG_ARRAY)
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
        return adapter
    }

    /**
     * Only a host Activity implementing LanguageChangeListener is notified; any other host still
     * gets the locale saved, just without a callback.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LanguageChangeListener) {
            listener = context
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        listener = null
    }
}
