/*
 * Shows a swipe-to-refresh list of schools from SelectJobViewModel, opens a students screen when
 * one is tapped, and toggles sync for each school. JobListAdapter gets its item, sync and search
 * callbacks in onCreate. onViewCreated then sets up the toolbar, attaches the adapter and
 * subscribes to the view model. The observers copy view model state into the UI: the job list goes
 * to the adapter, request state drives the refresh spinner and error reporting, and sync progress
 * drives a panel that slides up from the bottom. A refresh runs on swipe, on the reload button,
 * and the first time this screen is shown in each CaptureApp instance.
 */
package io.selronix.capture.activities.jobs

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.AppBarLayout

import io.intercom.android.sdk.Intercom
import io.selronix.capture.BaseFragment
import io.selronix.capture.DialogOption
import io.selronix.capture.R
import io.selronix.capture.activities.students.StudentsArgs
import io.selronix.capture.activities.students.StudentsFragment
import io.selronix.capture.common.BaseArgsHolder
import io.selronix.capture.isNetworkAvailable
import io.selronix.capture.networking.Status
import io.selronix.capture.showDialog
import io.selronix.capture.startup.CaptureApp
import io.selronix.capture.uihelpers.setupAppBarOnScrollAnimation

import org.koin.androidx.viewmodel.ext.android.viewModel

import java.util.EnumSet

class SelectJobFragment : BaseFragment<BaseArgsHolder>() {
  private lateinit var adapter: JobListAdapter
  private val viewModel: SelectJobViewModel by viewModel()
  override val layoutId = R.layout.select_gallery_fragment

  /**
   * Null items are skipped, and the list built in subscribeOnViewModels always has null at index
   * 0.
   */
  fun onItemClick(item: SchoolItem?) {
    if (item != null)
      navigateNext(
        StudentsFragment(),
        StudentsArgs(item.id, item.name, item.syncEnabled)
      )
  }

  /**
   * postValue delivers the text to observers later on the main thread, not during this call.
   */
  fun onSearchUpdate(text: String) {
    viewModel.filterSearch.postValue(text)
  }

  private fun connectAdapter() {
    requireView().findViewById<RecyclerView>(R.id.items).apply {
      adapter = this@SelectJobFragment.adapter
    }
    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
      .apply {
        setColorSchemeResources(R.color.text_black)
        setOnRefreshListener { viewModel.refresh() }
      }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The adapter is built here, not in onViewCreated, so it lives longer than any one view;
    // connectAdapter attaches it to each new RecyclerView. It must exist before onViewCreated
    // because the field is lateinit.
    adapter = JobListAdapter(
      ::onItemClick,
      ::onSyncClick,
      ::onSearchUpdate
    )
  }

  private fun setupToolbar() {
    val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
    setupToolbar(toolbar, 0)

    setupAppBarOnScrollAnimation(
      requireView().findViewById<RecyclerView>(R.id.items),
      requireView().findViewById<AppBarLayout>(R.id.appBarLayout)
    )
    requireView().findViewById<TextView>(R.id.toolbarTitle).setText(R.string.select_gallery)

    setRightButton2Img(R.drawable.ic_contact_gray) {
      tapChat()
    }
    // The dialog's three callbacks open the filter screen or pass the chosen sort to the view
    // model.
    setRightButtonText(R.string.dots) {
      FilterSortOptionDialog.show(
        childFragmentManager,
        { tapFilter() },
        { viewModel.tapSortByName(it) },
        { viewModel.tapSortByDate(it) }
      )
    }

    val filterColor = resources.getColor(R.color.colorAccent)
    requireView().findViewById<ImageButton>(R.id.toolbarRightButton2).setColorFilter(filterColor)
  }

  private fun subscribeOnViewModels() {
    viewModel.jobsToDisplay.observe(viewLifecycleOwner) { jobs ->
      Log.d(
        TAG,
        "School observer called. ${jobs.size} total."
      )
      // Puts null ahead of the jobs, so 3 jobs give a list of 4 with the null at index 0.
      adapter.list = mutableListOf<SchoolItem?>(null).also { it.addAll(jobs) }
    }

    viewModel.schoolsState.observe(viewLifecycleOwner) { state ->
      val isAlreadyRefreshing = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing
      requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        .setRefreshing(state?.status == Status.RUNNING && adapter.getItemViewType(0) != adapter.loadingViewType)
      if (state?.status == Status.FAILED) {
        // A failure whose message contains "Unable to resolve host" is reported only if a refresh
        // was already showing. Other failures, and those with a null message, are always reported.
        if (state.msg == null || !state.msg.contains("Unable to resolve host") || isAlreadyRefreshing)
          handleFailure(state.code, state.msg, state.errorMsg)
        // The request is cleared after every failure, whether or not it was reported.
        viewModel.clearRequest()
      }
    }
    viewModel.syncProgress.observe(viewLifecycleOwner) { syncProgress ->
      changeSyncProgressVisibility(syncProgress.syncedCount != syncProgress.totalCount)
      // Integer percentage, multiplied before dividing: 3 of 8 gives 300 / 8 = 37. A total of 0
      // gives 0 instead of dividing by zero.
      val perc = if (syncProgress.totalCount > 0)
        (syncProgress.syncedCount * 100) / syncProgress.totalCount
      else
        0
      requireView().findViewById<ProgressBar>(R.id.progressBarTotal)
        .apply {
          setProgress(perc)
        }
      Log.d(TAG, "Updated sync: $perc%")
      requireView().findViewById<TextView>(R.id.progressLabel).apply {
        text = getString(R.string.sync_schools_message, perc)
      }
    }
  }

  // Slides the sync progress panel in or out and adjusts the list's bottom margin to match.
  private fun changeSyncProgressVisibility(visible: Boolean) {
    // Returns early when the panel is already in the requested state, so repeated progress updates
    // do not restart the animation.
    if (visible == (requireView().findViewById<ConstraintLayout>(R.id.progressLayout).visibility == View.VISIBLE)) return
    if (requireView().findViewById<ConstraintLayout>(R.id.progressLayout) == null) return
    if (visible) {
      requireView().findViewById<ConstraintLayout>(R.id.progressLayout).visibility = View.VISIBLE
      requireView().findViewById<ConstraintLayout>(R.id.progressLayout).translationY = 0f
      // Posting waits for layout so height is measured. A 120 px panel slides up by 120, and only
      // after the animation ends does the list get a 120 px bottom margin.
      requireView().findViewById<ConstraintLayout>(R.id.progressLayout).post {
        if (requireView().findViewById<ConstraintLayout>(R.id.progressLayout) == null) return@post
        val measuredHeight = requireView().findViewById<ConstraintLayout>(R.id.progressLayout).height
        requireView().findViewById<ConstraintLayout>(R.id.progressLayout).animate()
          .translationY(-measuredHeight.toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
              requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                ?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                  bottomMargin = measuredHeight
                }
            }
          }).start()
      }
    } else
      requireView().findViewById<ConstraintLayout>(R.id.progressLayout).post {
        // Hiding does the steps in reverse order. The list margin returns to 0 when the slide
        // starts, and the panel becomes INVISIBLE, still keeping its layout space, when the slide
        // ends.
        requireView().findViewById<ConstraintLayout>(R.id.progressLayout)?.animate()
          ?.translationY(0f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
              requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                ?.updateLayoutParams<ConstraintLayout.LayoutParams> { bottomMargin = 0 }
            }

            override fun onAnimationEnd(animation: Animator) {
              super.onAnimationEnd(animation)
              requireView().findViewById<ConstraintLayout>(R.id.progressLayout)?.visibility = View.INVISIBLE
            }
          })?.start()
      }
  }

  private fun tapChat() {
    Intercom.client().displayMessenger()
  }

  private fun tapFilter() {
    // Starts from the current filter, or from ALL if none is set, and posts the chosen set back
    // into viewModel.filter.
    navigateUp(
      SelectFilterFragment(
        viewModel.filter.value ?: EnumSet.of(FilterOption.ALL)
      ) { viewModel.filter.postValue(it) }
    )
  }

  fun onSyncClick(item: SchoolItem?) {
    // Enabling sync runs at once, while disabling first asks for confirmation because it removes
    // synced data. Network availability counts as true when there is no context.
    if (item == null) return
    if (item.syncEnabled)
      showDialog(
        this,
        null,
        "Disabling sync on ${item.name} will remove synced data on this device. Would you like to continue?",
        DialogOption("Disable Syncing") {
          viewModel.toggleSync(
            item.id,
            context?.isNetworkAvailable() ?: true,
            null
          ) { error -> showErrorMessage(error) }
        },
        DialogOption("Cancel"),
        null
      )
    else
      viewModel.toggleSync(
        item.id,
        context?.isNetworkAvailable() ?: true,
        null
      ) { error -> showErrorMessage(error) }
  }

  override fun onViewCreated(savedInstanceState: Bundle?) {
    setupToolbar()
    connectAdapter()
    requireView().findViewById<ImageView>(R.id.btnReload).apply {
      setOnClickListener { viewModel.refresh() }
    }
    // Uses value rather than postValue, so the search text is cleared at once, before the
    // observers below subscribe.
    viewModel.filterSearch.value = ""

    subscribeOnViewModels()
    // The flag is set before the refresh, so later view creations skip it. If the application
    // context is not a CaptureApp, no refresh is started here.
    if ((activity?.applicationContext as? CaptureApp)?.let {
        if (!it.hasSeenJobList) {
          it.hasSeenJobList = true
          true
        } else
          false }  ?: false
    )
      viewModel.refresh()
  }
}
