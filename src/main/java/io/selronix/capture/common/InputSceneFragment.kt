/*
 * Shows one input step: a title, a suggestion, a text field with an optional hint and text, digit
 * or US phone formatting, and an optional link. newInstance stores the resource ids and the format
 * in arguments, and the getters read them back. Once the view exists, the fragment applies them
 * and reports itself to the host listener, which can then read the text, scroll, or attach a
 * TextWatcher. Every transition uses one shared alpha animation that leaves opacity unchanged but
 * lasts the configured duration.
 */
package io.selronix.capture.common

import android.content.Context
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.annotation.IntRange
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText

import io.selronix.capture.R

class InputSceneFragment : Fragment() {
  interface OnInputFragmentInteractionListener {
    fun onFragmentAdded(fragment: InputSceneFragment, @IdRes tagId: Int)
    fun onLinkClicked(@IdRes tagId: Int)
  }

  companion object {
    private const val TAG_ID = "TAG_ID"
    private const val TITLE_RES_ID = "TITLE_RES_ID"
    private const val SUGGESTION_RES_ID = "SUGGESTION_RES_ID"
    private const val HINT_RES_ID = "HINT_RES_ID"
    private const val LINK_RES_ID = "LINK_RES_ID"
    private const val FORMAT_TYPE = "FORMAT_TYPE"

    const val FORMAT_TEXT = 0
    const val FORMAT_DIGITS = 1
    const val FORMAT_PHONE = 2

    /**
     * Shared by all instances. An alpha of 1 to 1 changes nothing visible, and onViewCreated sets
     * its duration each time.
     */
    private val dummyAnimation = AlphaAnimation(1.0f, 1.0f)

    /**
     * tagId identifies this step in listener callbacks; a hintRes or linkRes of 0 means no hint or
     * no link.
     */
    @JvmStatic fun newInstance(
      @IdRes tagId: Int,
      @StringRes titleRes: Int,
      @StringRes suggestionRes: Int,
      @StringRes hintRes: Int = 0,
      @StringRes linkRes: Int = 0,
      @IntRange(from = FORMAT_TEXT.toLong(), to = FORMAT_PHONE.toLong())
      formatType: Int = FORMAT_TEXT
    ) = InputSceneFragment().apply {
      arguments = Bundle().apply {
        putInt(TAG_ID, tagId)
        putInt(TITLE_RES_ID, titleRes)
        putInt(SUGGESTION_RES_ID, suggestionRes)
        putInt(HINT_RES_ID, hintRes)
        putInt(LINK_RES_ID, linkRes)
        putInt(FORMAT_TYPE, formatType)
      }
    }
  }

  private var listener: OnInputFragmentInteractionListener? = null
  private var textChangedListener: TextWatcher? = null

  /**
   * Each getter yields 0 when arguments are unset; FORMAT_TEXT is also 0.
   */
  @get:IdRes private val fragmentTag: Int get() = arguments?.getInt(TAG_ID) ?: 0
  @get:StringRes private val titleRes: Int get() = arguments?.getInt(TITLE_RES_ID) ?: 0
  @get:StringRes private val suggestionRes: Int get() = arguments?.getInt(SUGGESTION_RES_ID) ?: 0
  @get:StringRes private val hintRes: Int get() = arguments?.getInt(HINT_RES_ID) ?: 0
  @get:StringRes private val linkRes: Int get() = arguments?.getInt(LINK_RES_ID) ?: 0
  private val formatType: Int get() = arguments?.getInt(FORMAT_TYPE) ?: FORMAT_TEXT

  /**
   * Needs the inflated view; it is called from onViewCreated, where the view!! lookups succeed.
   */
  private fun setupInputScene() {
    view!!.findViewById<TextView>(R.id.inputTitle).setText(titleRes)
    view!!.findViewById<TextView>(R.id.inputSuggestion).setText(suggestionRes)

    if (hintRes != 0) view!!.findViewById<TextInputEditText>(R.id.etInput).setHint(hintRes)

    // FORMAT_TEXT keeps the layout's own input type; only the digits and phone formats change it.
    when (formatType) {
      FORMAT_DIGITS -> view!!.findViewById<TextInputEditText>(R.id.etInput).inputType =
        InputType.TYPE_CLASS_NUMBER
      FORMAT_PHONE  -> view!!.findViewById<TextInputEditText>(R.id.etInput).apply {
        inputType = InputType.TYPE_CLASS_PHONE
        addTextChangedListener(PhoneNumberFormattingTextWatcher("US"))
        // Input is capped at the length of the sample number, 14 characters including formatting.
        filters = arrayOf(InputFilter.LengthFilter("(555) 555-0100".length))
      }
    }

    view!!.findViewById<TextView>(R.id.inputLink).apply {
      // Without a link resource the link view is hidden; otherwise each tap reports this
      // fragment's tag.
      if (linkRes == 0) {
        visibility = View.GONE
      } else {
        setText(linkRes)
        setOnClickListener { listener?.onLinkClicked(fragmentTag) }
      }
    }
  }

  /**
   * Throws if called before the view exists or after it is destroyed.
   */
  fun getText(): String = view!!.findViewById<TextInputEditText>(R.id.etInput)?.text.toString()

  fun getScrollingView(): View = view!!.findViewById<ScrollView>(R.id.scrollingContent)

  fun getLinkView(): View = view!!.findViewById<TextView>(R.id.inputLink)

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The host activity is used first; otherwise a parent fragment must implement the listener or
    // this throws. With neither present, the listener stays null and callbacks are skipped.
    listener = if (context is OnInputFragmentInteractionListener) {
      context
    } else {
      parentFragment?.let {
        if (parentFragment is OnInputFragmentInteractionListener) {
          parentFragment
        } else {
          throw RuntimeException(
            "$context must implement ${OnInputFragmentInteractionListener::class.simpleName}"
          )
        }
      } as OnInputFragmentInteractionListener?
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.input_scene_fragment, container, false)
  }

  override fun onDestroyView() {
    // Removes the watcher given through setTextChangedListener before the view goes away.
    textChangedListener?.let { view!!.findViewById<TextInputEditText>(R.id.etInput).removeTextChangedListener(it) }
    super.onDestroyView()
  }

  override fun onDetach() {
    super.onDetach()
    listener = null
  }

  /**
   * Returns the shared fade for every transition and ignores nextAnim, so entering and exiting
   * both take the configured duration.
   */
  override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): AlphaAnimation {
    return dummyAnimation
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Reads the duration from resources; because the animation is shared, it keeps the value set
    // by the latest view.
    dummyAnimation.duration = view.resources.getInteger(R.integer.transition_duration).toLong()

    setupInputScene()
    // Called after setup, so the listener sees a fully configured view.
    if (null != listener) {
      listener!!.onFragmentAdded(this, fragmentTag)
    }
  }

  /**
   * Call only while the view exists; the watcher stored here is the one onDestroyView removes.
   */
  fun setTextChangedListener(textWatcher: TextWatcher) {
    textChangedListener = textWatcher
    view!!.findViewById<TextInputEditText>(R.id.etInput)?.addTextChangedListener(textWatcher)
  }
}
