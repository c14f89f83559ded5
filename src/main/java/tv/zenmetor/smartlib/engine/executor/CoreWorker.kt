package tv.zenmetor.smartlib.engine.executor

import android.util.SparseArray
import com.hippo.quickjs.android.JSFunction
import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JavaMethod
import java.util.concurrent.atomic.AtomicBoolean
import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.motorjs.QuickJSUtils
import tv.zenmetor.smartlib.engine.CoreEngine
import tv.zenmetor.smartlib.engine.system.RequestHandler

/**
 * The class defines the engine of a worker thread for [tv.zenmetor.smartlib.engine.CoreEngine].
 */
class CoreWorker(
    /**
     * Gets the main engine.
     *
     * @return The engine the worker is attached to.
     */
    val engine // The engine the worker is attached to
    : CoreEngine) {
  private val jsContext // The main QuickJS context
      : JSContext = engine.jsContext
  private val executor // The executor to synchronize the execution within the thread of the main engine
      : CoreExecutor = engine.coreExecutor
  private val jobManager // The JavaScript job manager
      : JSObject = engine.coreSingleton.getSingleton("JobManager")

  // The pending tasks
  private val tasks = SparseArray<AsyncTask>()

  /**
   * The interface used to handle delayed results.
   */
  interface WorkerResult {
    /**
     * Converts this result to a JavaScript object.
     *
     * @param qjs The QuickJS context to create the JavaScript object.
     * @return The related JavaScript object.
     */
    fun toJSObject(qjs: JSContext): JSObject
  }

  /**
   * The interface to use for tasks launching network requests.
   */
  interface WorkerTask {
    /**
     * Cancels the task.
     */
    fun cancel()
  }

  /**
   * The class defines an asynchronous task processed in its own thread.
   *
   * @param id      The task identifier.
   * @param command The command to execute.
   * @param delay   The delay before running the task.
   * @param timeout The task timeout.
   */
  open inner class AsyncTask(
      id: Int, // The unique identifier of the task

      /**
       * Gets the command to execute in the task.
       *
       * @return The command to execute.
       */
      var command: String, // The command to execute

      /**
       * Gets the delay before executing this task.
       *
       * @return The delay before executing this task (ms).
       */
      var delay: Long, // The delay before running the task

      /**
       * Gets the timeout for this task.
       *
       * @return The task timeout.
       */
      var timeout: Long // The timeout of the task
  ) : Thread() {
    /**
     * Cleared by cancel() or by the timeout thread. Each later step of execute() checks it, so a
     * cleared task stops before its next step.
     */
    var active = AtomicBoolean(true) // Tells if the task is active
    var mId // The task identifier
        : Int = id
    var date // The date of the creation of the task
        : Long = System.currentTimeMillis()
    var info: Map<String, Any> = LinkedHashMap() // The information about the task
    var workerTask // The running request of the task
        : WorkerTask? = null
    var workerResult // The result of the task
        : WorkerResult? = null
    var timeoutThread // The thread to manage the task timeout
        : TimeoutThread? = null

    /**
     * Retrieves the request information of this task.
     *
     * @param worker The worker associated with the task.
     */
    private fun fetchRequestInfo(worker: CoreWorker) {
      // Called through the executor so the QuickJS context is used on the executor thread.
      val requestInfoFunc: JSFunction = worker.jobManager.getProperty("requestInfo").cast(JSFunction::class.java)
      val jsInfo: JSObject = requestInfoFunc.invoke(worker.jobManager, worker.jsContext.createJSNumber(mId)).cast(JSObject::class.java)
      // Runs the queued QuickJS jobs before the returned object is converted.
      QuickJSUtils.executePendingJobs(worker.jsContext)
      this.info = QuickJSUtils.toMap(worker.jsContext, jsInfo)
    }

    /**
     * Transmits a delayed result to CoreJS.
     *
     * @param result The result to transmit.
     * @param worker The engine worker associated with the task.
     */
    private fun deliverResult(result: WorkerResult, worker: CoreWorker) {
      val jsResult: JSObject = result.toJSObject(worker.jsContext)
      val resultFunc: JSFunction = worker.jobManager.getProperty("result").cast(JSFunction::class.java)
      resultFunc.invoke(worker.jobManager, worker.jsContext.createJSNumber(mId), jsResult)
      QuickJSUtils.executePendingJobs(worker.jsContext)
    }

    /**
     * Tells if the task is finished.
     *
     * @return True if the task is finished.
     */
    val isFinished: Boolean
      get() = !active.get() || !isAlive || System.currentTimeMillis() - date > delay + timeout + 60000

    /**
     * Processes the appropriate command as a delayed action.
     *
     * @param command The command to process in this worker.
     * @param info    The information required to process the command.
     * @param async   Tells if the task is asynchronous.
     */
    fun process(command: String?, info: Map<String, Any>, async: Boolean): WorkerResult {
      when (command) {
        "post" -> {
          val postUrl = info["url"] as String
          @Suppress("UNCHECKED_CAST") val postHeaders = info["headers"] as Map<String, String>
          val postBody = info["body"] as String
          // The value must be a boxed Long. A missing key or another numeric type throws here,
          // process() fails, and the job is answered as for an unknown command.
          val postTimeout: Long = info["timeout"] as Long
          // Values outside the Int range are truncated by toInt().
          val postTask = engine.requestHandler.createPostRequest(postUrl, postHeaders, postBody, postTimeout.toInt())
          // Stored before execute() so that interruptTask() can cancel the request while execute()
          // is still running.
          workerTask = postTask
          return postTask.execute()
        }

        "get" -> {
          val getUrl = info["url"] as String
          @Suppress("UNCHECKED_CAST") val getHeaders = info["headers"] as Map<String, String>
          val getTimeout: Long = info["timeout"] as Long
          val getTask = engine.requestHandler.createGetRequest(getUrl, getHeaders, getTimeout.toInt())
          workerTask = getTask
          return getTask.execute()
        }

        "waitNonce" -> {
          val adPalSession = engine.internalAdManager.generateAdPalSession(async)
          return object : WorkerResult {
            override fun toJSObject(qjs: JSContext): JSObject {
              val response = jsContext.createJSObject()
              try {
                if (adPalSession != null) {
                  response.setProperty("adPalSession", adPalSession.createJSObject(jsContext))
                } else {
                  response.setProperty("adPalSession", jsContext.createJSUndefined())
                }
              } catch (e: Exception) {
                e.printStackTrace()
              }
              return response
            }
          }
        }

        else -> {
          // Unknown commands still return a result, so CoreJS gets a reply for them.
          return RequestHandler.RequestResult(null, null, -1, "", "")
        }
      }
    }

    /**
     * Requests some information from CoreJS when needed.
     *
     * @param command The command to execute.
     * @return True if information is needed from CoreJS.
     */
    fun requestInfoNeeded(command: String?): Boolean {
      // Only network commands ask CoreJS for parameters. Other commands run with an empty info
      // map.
      when (command) {
        "post", "get" -> return true
        else -> return false
      }
    }

    /**
     * Runs the task.
     */
    public override fun run() {
      execute()
    }

    /**
     * Executes the task.
     */
    open fun execute() {
      // A negative timeout disables the timer. The timer starts before the delay, so the delay
      // counts against it. With delay 2000 and timeout 1000, the timeout fires during the sleep
      // and the command never runs.
      if (timeout >= 0) {
        timeoutThread = TimeoutThread()
        timeoutThread!!.start()
      }
      try {
        if (delay > 0) {
          sleep(delay)
        }
        if (active.get() && requestInfoNeeded(command)) {
          // With the executor started, this waits (up to 60 s) so info is filled in before
          // process() reads it.
          executor.execute { -> fetchRequestInfo(this@CoreWorker) }
        }
        if (active.get()) {
          try {
            workerResult = process(command, info, true)
          } catch (e: Exception) {
            e.printStackTrace()
            workerResult = RequestHandler.RequestResult(null, null, -1, "", "")
          }
        }
        // A task cancelled or timed out while its request ran delivers nothing. For a timeout,
        // fireTimeout() is the only reply: the result and the timeout each clear active, and only
        // the one that clears it replies.
        if (active.compareAndSet(true, false)) {
          val result = workerResult
          if (result != null) {
            executor.execute { -> deliverResult(result, this@CoreWorker) }
          }
        }
      } catch (e: InterruptedException) {
        // Ignore exception
      } catch (e: Exception) {
        e.printStackTrace()
      }
      // cancel(id) may already have removed the entry.
      synchronized(tasks) {
        if (tasks.get(mId) != null) {
          tasks.remove(mId)
        }
      }
      // Stops the timer from firing after completion, and the interrupt ends its sleep. Its
      // cancel() also clears active, which makes isFinished true.
      if (timeoutThread != null) {
        timeoutThread!!.cancel()
        timeoutThread!!.interrupt()
      }
    }

    /**
     * The class defines a thread to manage the timeout of the task.
     */
    inner class TimeoutThread : Thread() {
      private var enabled = true // Tells if the thread is enabled

      /**
       * Executes the thread to check the task timeout.
       */
      public override fun run() {
        try {
          sleep(timeout)
          if (enabled && this@AsyncTask.active.compareAndSet(true, false)) {
            cancel()
            // This only flags the task. A request already running is not cancelled, and the active
            // checks discard its result.
            executor.execute { -> fireTimeout(this@CoreWorker) }
          }
        } catch (e: InterruptedException) {
          // Ignore exception
        }
      }

      /**
       * Fires the timeout of the associated task.
       *
       * @param worker The engine worker associated with the task.
       */
      private fun fireTimeout(worker: CoreWorker) {
        val timeoutFunc: JSFunction = worker.jobManager.getProperty("timeout").cast(JSFunction::class.java)
        timeoutFunc.invoke(worker.jobManager, worker.jsContext.createJSNumber(mId))
        QuickJSUtils.executePendingJobs(worker.jsContext)
      }

      /**
       * Cancels the timeout thread.
       */
      fun cancel() {
        // Clearing active here is also how a normally completed task becomes finished for
        // cleanFinishedTasks().
        this@AsyncTask.active.set(false)
        enabled = false
      }
    }

    /**
     * Interrupts the running request of the task.
     */
    fun interruptTask() {
      // Only the request is cancelled. active stays true, so whatever process() returns is still
      // delivered.
      if (workerTask != null) {
        workerTask!!.cancel()
      }
    }

    /**
     * Cancels the task.
     */
    fun cancel() {
      active.set(false)
      // Wakes the task thread from sleep(delay). The InterruptedException is swallowed and the
      // task goes straight to cleanup.
      this.interrupt()
      if (timeoutThread != null) {
        timeoutThread!!.cancel()
        // Wakes the timeout thread from its sleep so it exits without firing.
        timeoutThread!!.interrupt()
      }
    }
  }

  /**
   * The class defines a synchronous task executed directly in the calling thread.
   */
  inner class SyncTask(id: Int, command: String, delay: Long, timeout: Long) : AsyncTask(id, command, delay, timeout) {
    /**
     * Starts the task.
     */
    public override fun start() {
      // Runs on the caller's thread, which blocks for the delay, the info request and the command.
      execute()
    }

    /**
     * Makes the task do nothing.
     */
    override fun run() {
      // Do not run the task asynchronously but manage it synchronously using execute()
    }

    /**
     * Executes the task.
     */
    override fun execute() {
      if (timeout >= 0) {
        timeoutThread = TimeoutThread()
        timeoutThread?.start()
      }
      try {
        if (delay > 0) {
          sleep(delay)
        }
        if (active.get()) {
          // Unlike the async path, info is requested for every command, and JS is called directly
          // on the calling thread.
          val requestInfoFunc: JSFunction = jobManager.getProperty("requestInfo") as JSFunction
          val jsInfo: JSObject = requestInfoFunc.invoke(jobManager, jsContext.createJSNumber(mId)) as JSObject
          QuickJSUtils.executePendingJobs(jsContext)
          this.info = QuickJSUtils.toMap(jsContext, jsInfo)
        }
        if (active.get()) {
          try {
            // Passes async = false, which only matters for waitNonce.
            workerResult = process(command, info, false)
          } catch (e: Exception) {
            e.printStackTrace()
            workerResult = RequestHandler.RequestResult(null, null, -1, "", "")
          }
        }
        if (active.compareAndSet(true, false)) {
          val result = workerResult
          if (result != null) {
            val jsResult: JSObject = result.toJSObject(jsContext)
            val resultFunc: JSFunction = jobManager.getProperty("result").cast(JSFunction::class.java)
            resultFunc.invoke(jobManager, jsContext.createJSNumber(mId), jsResult)
            QuickJSUtils.executePendingJobs(jsContext)
          }
        }
      } catch (e: InterruptedException) {
        // Ignore exception
      } catch (e: Exception) {
        e.printStackTrace()
      }
      synchronized(tasks) {
        // This task is put into the map only after start() returns, so the entry is normally
        // absent here.
        if (tasks.get(mId) != null) {
          tasks.remove(mId)
        }
      }
      if (timeoutThread != null) {
        timeoutThread!!.cancel()
        timeoutThread!!.interrupt()
      }
    }
  }

  /**
   * Create a new worker for the given engine.
   *
   * @param engine The engine the worker is attached to.
   */
  init {
    // The global CoreWorker object is replaced, so the JS functions are bound to the most recently
    // constructed worker.
    jsContext.evaluate("CoreWorker = {};", "coreworker.js")
    val coreWorkerObject = jsContext.globalObject.getProperty("CoreWorker") as JSObject

    // Register the functions in the worker
    try {
      // Methods are looked up by name and exact parameter types (Int, String, Int, Int). A changed
      // signature makes getMethod throw, and this and every later registration is skipped.
      coreWorkerObject.setProperty("async", jsContext.createJSFunction(this, JavaMethod.create(Void::class.java, CoreWorker::class.java.getMethod("async", Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType))))
      coreWorkerObject.setProperty("sync", jsContext.createJSFunction(this, JavaMethod.create(Void::class.java, CoreWorker::class.java.getMethod("sync", Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType))))
      coreWorkerObject.setProperty("interrupt", jsContext.createJSFunction(this, JavaMethod.create(Void::class.java, CoreWorker::class.java.getMethod("interrupt", Int::class.javaPrimitiveType))))
      coreWorkerObject.setProperty("cancel", jsContext.createJSFunction(this, JavaMethod.create(Void::class.java, CoreWorker::class.java.getMethod("cancel", Int::class.javaPrimitiveType))))
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Executes an asynchronous task in the worker.
   *
   * @param id      The task identifier.
   * @param command The command to execute.
   * @param delay   The delay before running the task.
   * @param timeout The task timeout.
   */
  fun async(id: Int, command: String, delay: Int, timeout: Int) {
    // delay and timeout arrive from JS as Int milliseconds.
    val task = AsyncTask(id, command, delay.toLong(), timeout.toLong())
    task.start()
    synchronized(tasks) {
      cleanFinishedTasks()
      // A reused id replaces the old entry without cancelling it. The task is started before it is
      // registered, so a very short task may leave an entry behind for the next clean.
      tasks.put(id, task)
    }
  }

  /**
   * Executes a synchronous task in the worker.
   *
   * @param id      The task identifier.
   * @param command The command to execute.
   * @param delay   The delay before running the task.
   * @param timeout The task timeout.
   */
  fun sync(id: Int, command: String, delay: Int, timeout: Int) {
    val task = SyncTask(id, command, delay.toLong(), timeout.toLong())
    task.start()
    synchronized(tasks) {
      cleanFinishedTasks()
      // The sync task has already finished here. A thread that was never started reports isAlive
      // false, so the next clean removes it.
      tasks.put(id, task)
    }
  }

  /**
   * Interrupts the execution of a task in the worker.
   *
   * @param id The task identifier.
   */
  fun interrupt(id: Int) {
    synchronized(tasks) {
      val task: AsyncTask? = tasks.get(id)
      if (task != null) {
        // The task keeps running. Only its network request is cancelled.
        task.interruptTask()
      }
    }
  }

  /**
   * Cancels the execution of a task in the worker.
   *
   * @param id The task identifier.
   */
  fun cancel(id: Int) {
    synchronized(tasks) {
      val task: AsyncTask? = tasks.get(id)
      if (task != null) {
        task.cancel()
        tasks.remove(id)
      }
    }
  }

  /**
   * Cleans all the finished tasks from the task list.
   */
  fun cleanFinishedTasks() {
    // Iterating from the end keeps removeAt() from shifting entries that have not been checked
    // yet.
    var index = tasks.size() - 1
    while (index >= 0) {
      // A task also counts as finished once it is older than delay + timeout + 60000 ms. With
      // delay 1000 and timeout 5000, that is 66000 ms after creation, even if its thread is still
      // alive.
      if (tasks.get(tasks.keyAt(index))!!.isFinished) {
        tasks.removeAt(index)
      }
      index--
    }
  }
}
