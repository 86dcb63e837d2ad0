/*
 * Runs a workout session whose sequence is decided by WorkoutLogicViewModel, while the activity
 * only displays what it is told to show. On creation the activity subscribes to the view model's
 * UI event streams. It turns each event into a dialog, a toast, a launch of the training or video
 * screen, or closing itself. Dialog answers and dismissals go back to the view model, which then
 * emits the next event. The view model is asked to begin emitting, through canObserveData(), only
 * on a fresh start. The window is kept in immersive full screen on both create and resume.
 */
package com.rallelio.workout.ui.workout

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer

import com.rallelio.workout.R
import com.rallelio.workout.network.response.workout.WorkoutAction
import com.rallelio.workout.ui.base.BaseActivity
import com.rallelio.workout.ui.workout.training.WorkoutTrainingActivity
import com.rallelio.workout.ui.workout.video.VideoScreenNextAction
import com.rallelio.workout.ui.workout.video.WorkoutVideoActivity

import org.koin.androidx.viewmodel.ext.android.getViewModel

class WorkoutLogicActivity : BaseActivity() {

    /**
     * Resolved lazily through Koin on first use in onCreate, after the activity is attached, so
     * the view model is bound to this activity.
     */
    private val viewModel: WorkoutLogicViewModel by lazy {
        getViewModel<WorkoutLogicViewModel>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hideSystemUiFullScreen()
        setContentView(R.layout.activity_workout_logic)

        // Inside with, a bare this would mean workoutUIEvents, so each observer names the activity
        // explicitly as its lifecycle owner, and events are delivered only while it is started.
        with(viewModel.workoutUIEvents) {
            showWorkoutExerciseScreen.observe(
                this@WorkoutLogicActivity,
                Observer<WorkoutAction> { action -> startWorkoutExerciseScreen(action) }
            )

            showRecoverAndComeback.observe(
                this@WorkoutLogicActivity,
                Observer<WorkoutAction> { action -> showRecoverAndComeback(action) }
            )

            // Observer<Any> ignores the emitted value; only the fact that an event arrived
            // matters.
            showAskHowUserFeeling.observe(
                this@WorkoutLogicActivity,
                Observer<Any> { showFeelWeakDialog() }
            )

            showGetWellDialog.observe(
                this@WorkoutLogicActivity,
                Observer<Any> { showGetWellDialog() }
            )

            showRestoreDialog.observe(
                this@WorkoutLogicActivity,
                Observer<Any> { showRestoreDialog() }
            )

            showNoInternetError.observe(
                this@WorkoutLogicActivity,
                Observer<Any> { Toast.makeText(this@WorkoutLogicActivity, R.string.no_internet_connection, Toast.LENGTH_SHORT).show() }
            )

            showWorkoutVideoScreen.observe(
                this@WorkoutLogicActivity,
                Observer<WorkoutAction> { action -> startWorkoutVideoScreen(action) }
            )

            showHeartRateScreen.observe(
                this@WorkoutLogicActivity,
                Observer<WorkoutAction> { action -> startHeartRateScreen(action) }
            )

            // onFinish runs before finish(), so the view model handles completion while the
            // activity still exists. The finishScreen stream below closes the screen without
            // calling onFinish.
            finishExercise.observe(
                this@WorkoutLogicActivity,
                Observer<Any> {
                    viewModel.onFinish()
                    finish()
                }
            )
        }

        viewModel.finishScreen.observe(
            this@WorkoutLogicActivity,
            Observer<Any> { finish() }
        )

        // This is skipped when the activity is recreated from saved state, so after a rotation the
        // observers reattach without asking the view model to start the flow a second time.
        if (savedInstanceState == null) {
            viewModel.canObserveData()
        }

    }

    override fun onResume() {
        super.onResume()
        // This is applied again on every resume, for example after returning from the training or
        // video screen, because the flags set in onCreate may no longer be in effect.
        hideSystemUiFullScreen()
    }

    /**
     * With IMMERSIVE_STICKY, a swipe from the edge shows the bars only temporarily, and they hide
     * again without this method running.
     */
    private fun hideSystemUiFullScreen() {
        // Hide the nav bar and status bar
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    private fun showGetWellDialog() {
        val dialog = AlertDialog.Builder(this, R.style.BaseDialogTheme).apply {
            setTitle(R.string.get_well_title)
            setMessage(R.string.get_well_text)
            // The button has an empty handler, so every way of closing the dialog, such as the
            // button, back or an outside tap, goes through the dismiss listener below.
            setPositiveButton(R.string.got_it) { _, _ -> }
            setOnDismissListener {
                viewModel.getWellDialogClosed()
            }
        }.create()
        dialog.show()
    }

    /**
     * The received action is handed back on dismissal, so the view model can continue with the
     * same action once the user has read the message.
     */
    private fun showRecoverAndComeback(action: WorkoutAction) {
        val dialog = AlertDialog.Builder(this, R.style.BaseDialogTheme).apply {
            setTitle(R.string.recover_title)
            setMessage(R.string.recover_text)
            setPositiveButton(R.string.got_it) { _, _ -> }
            setOnDismissListener {
                viewModel.recoverAndComebackHasFinished(action)
            }
        }.create()
        dialog.show()
    }

    private fun showFeelWeakDialog() {
        val dialog = AlertDialog.Builder(this, R.style.BaseDialogTheme).apply {
            setMessage(R.string.you_feel_weak)
            // The question asks whether the user feels weak, so the positive button is "no" and
            // reports feeling fine, while "yes" reports feeling faint or dizzy.
            setPositiveButton(R.string.no) { _, _ ->
                viewModel.userAnsweredFeelFine()
            }
            setNegativeButton(R.string.yes) { _, _ ->
                viewModel.userAnsweredFeelFaintOrDizzy()
            }
        }.create()
        dialog.show()
    }

    /**
     * Each button sends a separate decision to the view model, and the activity keeps no state of
     * its own about the restore choice.
     */
    private fun showRestoreDialog() {
        val dialog = AlertDialog.Builder(this, R.style.BaseDialogTheme).apply {
            setTitle(R.string.restore_title)
            setMessage(R.string.restore_text)
            setPositiveButton(R.string.restore_positive) { _, _ ->
                viewModel.userRestorePositive()
            }
            setNegativeButton(R.string.restore_negative) { _, _ ->
                viewModel.userRestoreNegative()
            }
        }.create()
        dialog.show()
    }

    private fun startWorkoutExerciseScreen(action: WorkoutAction) {
        WorkoutTrainingActivity.startActivity(this, action)
    }

    private fun startWorkoutVideoScreen(action: WorkoutAction) {
        // Both screens open WorkoutVideoActivity; only the VideoScreenNextAction differs and
        // decides where the video screen goes next. Here it goes to the next step of this flow.
        WorkoutVideoActivity.startActivity(this, action, VideoScreenNextAction.GO_NEXT_FROM_WORKOUT_LOGIC)
    }

    private fun startHeartRateScreen(action: WorkoutAction) {
        // This is the same video screen as above, but with OPEN_HEART_RATE it leads to the heart
        // rate step instead.
        WorkoutVideoActivity.startActivity(this, action, VideoScreenNextAction.OPEN_HEART_RATE)
    }

    override fun onStop() {
        super.onStop()
        // Portrait is requested each time the activity stops, but only on API 27 (O_MR1) and
        // above; older versions keep their orientation setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    companion object {

        /**
         * The activity starts without extras, since it takes all workout state from its view
         * model.
         */
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, WorkoutLogicActivity::class.java))
        }
    }
}
