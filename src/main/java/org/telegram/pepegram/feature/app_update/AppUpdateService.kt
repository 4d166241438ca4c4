/*
 * Runs a background job that brings the app up to date by checking for an update, downloading its
 * package and installing it. onStartJob launches the chain in a coroutine and returns at once.
 * getProgressState uses the stored pending update to pick a starting point, so a later run can
 * skip finished steps. The WorkStep subclasses are nested: each one calls the next after it
 * succeeds, and all of them write to the one shared ChainContext. The final Result is sent to
 * analytics, labelled with the step that failed and the update version, and then the job is marked
 * finished.
 */
package org.telegram.pepegram.feature.app_update

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.FileLoader
import org.telegram.messenger.FileLog
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.SharedConfig
import org.telegram.messenger.UserConfig
import org.telegram.pepegram.CmdExecutor
import org.telegram.pepegram.PepeAnalyticsEventsTracker
import org.telegram.pepegram.PepeAppUpdateUtils
import org.telegram.tgnet.TLRPC

class AppUpdateService : JobService() {
    companion object {
        /**
         * Error codes used when the chain throws instead of returning a failure; the failure's
         * error code is sent to analytics.
         */
        private const val TIMEOUT_EXPIRED_ERROR = "timeout_expired_failed"
        private const val UNKNOWN_ERROR = "unknown_failed"

        /**
         * The step to start from, as worked out by getProgressState.
         */
        private const val PROGRESS_STATE_EMPTY = 0
        private const val PROGRESS_STATE_DOWNLOADING = 1
        private const val PROGRESS_STATE_INSTALLING = 2

        /**
         * A pending update older than this is ignored: for example, a last check 25h ago gives
         * PROGRESS_STATE_EMPTY and runs the full chain again.
         */
        private const val PENDING_UPDATE_EXPIRE_TIME = 1000 * 60 * 60 * 24L // 24h
    }

    /**
     * Shared mutable state for one job run. It is read for tracking after the chain ends, so steps
     * must keep it current as they run.
     */
    private val chainContext = WorkStep.ChainContext(account = getAccount())

    private fun createFullChain(): WorkStep {
        // Check, then download, then install; each step runs the step passed to it only when its
        // own part succeeds.
        return CheckAppUpdate(DownloadPackage(InstallPackage()))
    }

    private fun getAccount(): Int {
        return UserConfig.selectedAccount
    }

    /**
     * Works out how far an earlier run got. With no pending update, or one past the 24h expiry, it
     * starts over. If the package file already exists at its attach path, only install is left;
     * otherwise download and install are left.
     */
    private fun getProgressState(): Int {
        val pendingAppUpdate = SharedConfig.pendingAppUpdate
        val lastUpdateCheckTime = SharedConfig.lastUpdateCheckTime
        if (pendingAppUpdate == null) return PROGRESS_STATE_EMPTY
        if (System.currentTimeMillis() - lastUpdateCheckTime > PENDING_UPDATE_EXPIRE_TIME) return PROGRESS_STATE_EMPTY

        val file = FileLoader.getInstance(getAccount()).getPathToAttach(pendingAppUpdate.document, true)

        return if (file.exists()) {
            PROGRESS_STATE_INSTALLING
        } else {
            PROGRESS_STATE_DOWNLOADING
        }
    }

    /**
     * trackMs is the time since startWithTimeoutAndErrorCatching set trackStartMs, so it covers
     * the whole chain.
     */
    private fun handleChainResult(result: Result<String>) {
        val trackMs = System.currentTimeMillis() - chainContext.trackStartMs
        if (result.isSuccess) {
            handleSuccessChainResult(result.getOrThrow(), trackMs)
        } else {
            // The !! cannot fail here, because a Result that is not a success always holds an
            // exception.
            handleFailureChainResult(result.exceptionOrNull()!!, trackMs)
        }
        FileLog.d("AppUpdateService: Finish job, isSuccess=${result.isSuccess}, ${hashCode()}")
    }

    private fun handleFailureChainResult(e: Throwable, trackMs: Long) {
        // Only failures with an error code are tracked; any other throwable is just logged.
        if (e is AppUpdateFailedException) {
            PepeAnalyticsEventsTracker.trackAppUpdateServiceStatus(e.errorCode, chainContext.version, trackMs)
        }
        FileLog.e(e)
    }

    private fun handleSuccessChainResult(s: String, trackMs: Long) {
        // no tracking here while the session install is still in progress
        if (s != "installing_in_progress") {
            PepeAnalyticsEventsTracker.trackAppUpdateServiceStatus(s, chainContext.version, trackMs)
        }
    }

    /**
     * Turns every outcome into a Result, so the caller can always run handleChainResult and
     * jobFinished. The step name saved in chainContext shows where the chain stopped.
     */
    private suspend fun startWithTimeoutAndErrorCatching(): Result<String> {
        chainContext.trackStartMs = System.currentTimeMillis()

        try {
            // Limit of 10 minutes (600000 ms) for the whole chain, including the download.
            return withTimeout(1000 * 60 * 10) {
                startWorkChain()
            }
        } catch (e: TimeoutCancellationException) {
            return Result.failure(
                AppUpdateFailedException(
                    errorCode = TIMEOUT_EXPIRED_ERROR,
                    message = "${e.message} (step: ${chainContext.step})",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            return Result.failure(
                AppUpdateFailedException(
                    errorCode = UNKNOWN_ERROR,
                    message = "${e.message} (step: ${chainContext.step})",
                    cause = e
                )
            )
        }
    }

    /**
     * Resumes the chain from the state saved by an earlier run, so a package that is already
     * downloaded is not fetched again.
     */
    private suspend fun startWorkChain(): Result<String> {
        val progressState = getProgressState()
        if (progressState == PROGRESS_STATE_DOWNLOADING) {
            FileLog.d("AppUpdateService.startWorkChain: PROGRESS_STATE_DOWNLOADING")
            return DownloadPackage(InstallPackage()).execute(chainContext)
        }

        if (progressState == PROGRESS_STATE_INSTALLING) {
            FileLog.d("AppUpdateService.startWorkChain: PROGRESS_STATE_INSTALLING")
            return InstallPackage().execute(chainContext)
        }

        FileLog.d("AppUpdateService.startWorkChain: Progress state is empty - create full work chain")
        return createFullChain().execute(chainContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        FileLog.d("AppUpdateService.onDestroy: ${hashCode()}")
    }

    override fun onStartJob(params: JobParameters): Boolean {
        FileLog.d("AppUpdateService.onStartJob ${hashCode()}")

        FileLog.d("AppUpdateService: PRE INIT APP")
        // Done before any work starts, because the steps use account, config, file and
        // notification singletons.
        ApplicationLoader.postInitApplication()
        FileLog.d("AppUpdateService: POST INIT APP")

        // The work runs in a coroutine so onStartJob can return without waiting.
        // jobFinished(params, false) then tells the system that the job is done and should not be
        // rescheduled.
        CmdExecutor.stageScope.launch {
            val result = startWithTimeoutAndErrorCatching()

            // catch all errors before it will be called
            handleChainResult(result)
            jobFinished(params, false)
        }

        // Returning true tells the JobService that work is still running after this method
        // returns.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        FileLog.d("AppUpdateService.onStopJob: ${hashCode()}")
        // Returning true asks the system to reschedule the job after it is stopped.
        return true
    }

    /**
     * Carries errorCode, the status string that analytics tracks for a failed chain.
     */
    private class AppUpdateFailedException(
        val errorCode: String,
        override val message: String? = null,
        override val cause: Throwable? = null
    ): IllegalStateException()

    /**
     * Each step runs through execute, which records its progress in the context before onWork
     * runs.
     */
    private abstract class WorkStep {
        class ChainContext(
            val account: Int
        ) {
            var trackStartMs = 0L

            /**
             * The "EMPTY!" defaults stay in place until a step runs and, for version, until there
             * is a pending update.
             */
            var step: String = "EMPTY!"

            var version: String = "EMPTY!"
        }

        suspend fun execute(context: ChainContext): Result<String> {
            // The step name is the class's simple name, for example DownloadPackage; the timeout
            // and error messages include it.
            val name = javaClass.simpleName
            context.step = name
            // Tracked statuses carry the version of the update that the chain works on.
            SharedConfig.pendingAppUpdate?.let { context.version = it.version }

            FileLog.d("AppUpdateService.WorkStep: starting ${javaClass.simpleName}")
            return onWork(context)
        }

        protected abstract suspend fun onWork(context: ChainContext): Result<String>
    }

    private class CheckAppUpdate(
        private val nextStep: WorkStep
    ): WorkStep() {
        override suspend fun onWork(context: ChainContext): Result<String> {
            // Asks the server for an update on the current release channel. The response cast
            // assumes the sticky command returns a GetAppUpdateResponse.
            val cmd = GetAppUpdateCmd(context.account, GetReleaseChannelTagUseCase.execute(), false)
            val response = CmdExecutor.submitCmdSticky(cmd) as GetAppUpdateCmd.GetAppUpdateResponse

            return when (response) {
                is GetAppUpdateCmd.GetAppUpdateResponse.UpdateAvailable -> {
                    nextStep.execute(context)
                }
                is GetAppUpdateCmd.GetAppUpdateResponse.UpdateEmpty -> {
                    // An existing pending update still needs to be downloaded and installed, even
                    // when the server reports nothing new.
                    if (response.existing is TLRPC.TL_help_appUpdate) {
                        // if pending app update is not empty - continue execute next steps in the chain
                        nextStep.execute(context)
                    } else {
                        // if update response is empty and pending app update also empty
                        // it means current version is the latest and we don't need next steps in the chain
                        // so, complete with success
                        Result.success("completed_empty")
                    }
                }
                is GetAppUpdateCmd.GetAppUpdateResponse.Failed -> {
                    Result.failure(
                        AppUpdateFailedException("check_update_failed", response.error)
                    )
                }
            }
        }
    }

    private class DownloadPackage(
        private val nextStep: WorkStep
    ): WorkStep() {
        /**
         * Wraps the callback-based file load as a suspend call. It resumes when fileLoaded or
         * fileLoadFailed arrives for this update's attach file name, which is compared with the
         * first notification argument.
         */
        private suspend fun startAppUpdateDownloading(
            context: ChainContext,
            update: TLRPC.TL_help_appUpdate
        ) = suspendCancellableCoroutine { continuation ->
            val listener = object: NotificationCenter.NotificationCenterDelegate {
                override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
                    if (id == NotificationCenter.fileLoaded) {
                        if (FileLoader.getAttachFileName(update.document) == args[0]) {
                            continuation.resume(Unit)
                        }
                    } else if (id == NotificationCenter.fileLoadFailed) {
                        if (FileLoader.getAttachFileName(update.document) == args[0]) {
                            // The second notification argument, if present, becomes the failure
                            // reason in the message.
                            val reason = args.getOrNull(1)?: "Unknown"
                            continuation.resumeWithException(IllegalStateException("File download failed because of reason $reason"))
                        }
                    }

                    // keep listening while other files are loaded
                    if (FileLoader.getAttachFileName(update.document) != args.getOrNull(0)) return

                    // remove notification center listeners
                    NotificationCenter.getInstance(context.account).removeObserver(this, NotificationCenter.fileLoaded)
                    // Observers are removed once the matching file either loads or fails, so this
                    // continuation is not resumed a second time.
                    NotificationCenter.getInstance(context.account).removeObserver(this, NotificationCenter.fileLoadFailed)
                }
            }

            NotificationCenter.getInstance(context.account).addObserver(listener, NotificationCenter.fileLoaded)
            NotificationCenter.getInstance(context.account).addObserver(listener, NotificationCenter.fileLoadFailed)
            // Starts loading the update document under the "update" tag; the result arrives
            // through the observers registered above.
            FileLoader.getInstance(context.account).loadFile(update.document, "update", 3, 1)

            // On cancellation, for example when the 10-minute timeout fires, the observers are
            // removed and the load is stopped, so no callback resumes a cancelled continuation.
            continuation.invokeOnCancellation {
                FileLog.d("AppUpdateService.startAppUpdateDownloading: continuation.invokeOnCancellation ${it?.message}")

                // remove notification center listeners
                NotificationCenter.getInstance(context.account).removeObserver(listener, NotificationCenter.fileLoaded)
                NotificationCenter.getInstance(context.account).removeObserver(listener, NotificationCenter.fileLoadFailed)

                // cancel file download
                FileLoader.getInstance(context.account).cancelLoadFile(update.document)
            }
        }

        private suspend fun startFileDownloading(
            context: ChainContext
        ) {
            // The observers are registered and the load started on the main thread. A missing
            // pending update throws here and becomes download_failed in onWork.
            withContext(Dispatchers.Main) {
                val pendingAppUpdate = SharedConfig.pendingAppUpdate

                pendingAppUpdate?: throw IllegalStateException("pendingAppUpdate can't be null when package downloading")
                startAppUpdateDownloading(context, pendingAppUpdate)
            }
        }

        override suspend fun onWork(context: ChainContext): Result<String> {
            try {
                startFileDownloading(context)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                FileLog.e("AppUpdateService.DownloadPackage.onWork: ${e.message}", e)
                return Result.failure(
                    AppUpdateFailedException("download_failed", e.message, e)
                )
            }

            return nextStep.execute(context)
        }
    }

    private class InstallPackage: WorkStep() {
        /**
         * The elapsed time and version go into the Bundle passed with the session install. The
         * service reports only installing_in_progress, and that result is not tracked.
         */
        private fun installPackage(update: TLRPC.TL_help_appUpdate, context: ChainContext): Result<String> {
            val extra = Bundle()
            extra.putLong("extra_track_ms", System.currentTimeMillis() - context.trackStartMs)
            extra.putString("extra_track_version", update.version)
            try {
                PepeAppUpdateUtils.installAppUpdateViaSession(
                    ApplicationLoader.applicationContext,
                    update,
                    extra
                )
                return Result.success("installing_in_progress")
            } catch (e: Throwable) {
                return Result.failure(
                    AppUpdateFailedException("install_failed", e.message, e)
                )
            }
        }

        override suspend fun onWork(context: ChainContext): Result<String> {
            // Installing without user interaction needs API 31 (Android S) or higher; on older
            // devices the step fails with unknown_failed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return Result.failure(
                    AppUpdateFailedException(
                        errorCode = UNKNOWN_ERROR,
                        message = "AppUpdateService can't update app silently in foreground on devices < 31"
                    )
                )
            }

            val appContext = ApplicationLoader.applicationContext
            val packageManager: PackageManager = appContext.packageManager

            // Without permission to request package installs, the session install cannot run, so
            // the step fails with install_permission_not_granted_failed.
            val isPermissionGranted = packageManager.canRequestPackageInstalls()

            if (isPermissionGranted) {
                val pendingAppUpdate = SharedConfig.pendingAppUpdate

                return if (pendingAppUpdate != null) {
                    installPackage(pendingAppUpdate, context)
                } else {
                    Result.failure(
                        AppUpdateFailedException(
                            errorCode = "install_failed",
                            message = "pendingAppUpdate can't be null when package installing"
                        )
                    )
                }
            }

            return Result.failure(
                AppUpdateFailedException("install_permission_not_granted_failed")
            )
        }
    }
}
