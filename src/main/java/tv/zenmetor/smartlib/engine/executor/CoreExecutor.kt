package tv.zenmetor.smartlib.engine.executor

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import tv.zenmetor.smartlib.engine.manager.LoggerManager

/**
 * The class defines the engine of [tv.zenmetor.smartlib.engine.CoreEngine] used to control the multithreading of CoreJS.
 */
class CoreExecutor {
  private var executorService: ExecutorService? = null // The executor used
  private val pendingTasks = ArrayList<Runnable>() // The tasks to execute when started
  private var executorThread: Thread? = null // The thread running the tasks

  /**
   * Starts the executor.
   */
  fun start() {
    // A single thread means tasks run one at a time in submission order, so code using the
    // executor never runs concurrently.
    executorService = Executors.newSingleThreadExecutor() // Create the executor

    // Retrieve the executor thread
    try {
      // The thread is captured so that execute() can recognise calls made from inside a running
      // task and run them inline.
      executorService?.submit(Callable {
        val capturedThread = Thread.currentThread()
        executorThread = capturedThread
        capturedThread
      })?.get()
    } catch (e: ExecutionException) {
      e.printStackTrace()
    } catch (e: InterruptedException) {
      e.printStackTrace()
    }

    // Execute the pending tasks
    synchronized(pendingTasks) {
      for (task in pendingTasks) {
        try {
          // Queued tasks run in list order, and each is awaited for up to 60 s before the next is
          // submitted.
          executorService?.submit(task)?.get(60L, TimeUnit.SECONDS)
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
      pendingTasks.clear()
    }
  }

  /**
   * Stops the executor.
   */
  fun stop() {
    // Shutdown the executor
    if (executorService != null) {
      executorService!!.shutdownNow()
    }
  }

  /**
   * Executes a runnable in the thread of the executor.
   *
   * @param r The runnable to execute.
   */
  fun execute(r: Runnable) {
    if (executorService == null) {

      // The executor is not started: delay the execution of the task
      synchronized(pendingTasks) { pendingTasks.add(r) }
      return
    }
    // After stop(), tasks are dropped without running.
    if (executorService!!.isShutdown()) {
      return
    }

    // Execute the task from the executor thread
    if (Thread.currentThread() !== executorThread) {
      val future = executorService?.submit(r)
      try {
        // The caller blocks until the task ends, for at most 60 s. On timeout the task stays
        // queued and may still run later.
        future?.get(60L, TimeUnit.SECONDS)
      } catch (e: ExecutionException) {
        e.printStackTrace()
      } catch (e: InterruptedException) {
        e.printStackTrace()
      } catch (e: TimeoutException) {
        e.printStackTrace()
      }
    } else {
      // Submitting from the executor thread and waiting would block its only thread on itself, so
      // the task runs directly.
      r.run()
    }
  }

  /**
   * Executes a runnable in the thread of the executor. This method has priority on other tasks.
   *
   * @param r The runnable to execute.
   */
  fun executeFirst(r: Runnable) {
    if (executorService == null) {

      // The executor is not started: delay the execution of the task
      synchronized(pendingTasks) { pendingTasks.add(0, r) }
    } else {
      // Once started, the task is logged and dropped, not run.
      LoggerManager.instance.printErrorLogs(TAG, "Cannot execute first when the executor is started")
    }
  }

  companion object {
    private const val TAG = "BpkCoreExecutor"
  }
}
