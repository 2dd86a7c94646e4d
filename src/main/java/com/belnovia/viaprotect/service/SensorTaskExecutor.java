package com.belnovia.viaprotect.service;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.belnovia.viaprotect.model.Artifact;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import sensors.Collector;
import sensors.Logger;
import sensors.TaskQueue;

/**
 * Schedules task execution. This will limit the number of tasks which can be
 * run simultaneously, queuing rest of the tasks. Only one task of a certain
 * {@link Type} can be waiting: if the waiting task queue already contains a
 * task of a certain Type then this won't queue another task of the same type.
 * 
 */
public final class SensorTaskExecutor {

	private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
	private static final int DEFAULT_MAX_CONCURRENT_TASKS = 1;
	private static final int KEEP_ALIVE_TIME = 10;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

	private final int mMaxConcurrentRequests;

	/**
	 * Every started task runs on this single-thread pool, so background work runs one task at a
	 * time even when mMaxConcurrentRequests is above 1.
	 */
	final ExecutorService executorService = Executors.newFixedThreadPool(1);

	// currently executing task.
	private final Map<Type, Set<SensorAsyncTask>> mCurrentlyExecutingTasks = new HashMap<Type, Set<SensorAsyncTask>>();
	/**
	 * Holds at most one waiting task per Collector class (see taskExists); tasks leave it in the
	 * order TaskQueue.remove() gives.
	 */
	private final Queue<SensorAsyncTask> mWaitingTasks = new TaskQueue<SensorAsyncTask>();

	/**
	 * Set on every added task. onStart and onFinish keep mCurrentlyExecutingTasks in step with
	 * task lifecycles, and onFinish is what starts the next waiting task.
	 */
	private final TaskStatusCallback mTaskCallback = new TaskStatusCallback()
	{
		@Override
		public void onStart(SensorAsyncTask task)
		{
			Logger.verbose("Starting task: " + task);
			Type taskType = task.getSensorTaskType();

			Set<SensorAsyncTask> tasks;
			// Sets are created on demand and never removed on finish; empty sets add nothing to
			// the running count.
			if (mCurrentlyExecutingTasks.containsKey(taskType))
				tasks = mCurrentlyExecutingTasks.get(taskType);
			else
			{
				tasks = new HashSet<SensorAsyncTask>();
				mCurrentlyExecutingTasks.put(taskType, tasks);
			}

			// SensorAsyncTask uses identity equality, so this only matches the very same task
			// object.
			if (tasks.contains(task))
				Logger.warn("Cannot add the same type of Task object twice: " + task);
			else
				tasks.add(task);
		}

		@Override
		public void onFinish(SensorAsyncTask task)
		{
			Logger.verbose("Finishing task: " + task);
			Type taskType = task.getSensorTaskType();

			// remove current task from the currently executing set.
			if (mCurrentlyExecutingTasks.containsKey(taskType))
			{
				Set<SensorAsyncTask> tasks = mCurrentlyExecutingTasks.get(taskType);
				// A task already dropped by cancelTaskByRequest or cancelAllRequests is absent, so
				// this remove does nothing; scheduling still follows.
				tasks.remove(task);
			}

			// now schedule next task.
			executeWaitingTasks();
		}

	};

	/**
	 * executeWaitingTasks starts tasks only while fewer than this many are executing; 0 or less
	 * means queued tasks never start.
	 */
	public SensorTaskExecutor(int maxConcurrentRequest)
	{
		mMaxConcurrentRequests = maxConcurrentRequest;
	}

	public SensorTaskExecutor()
	{
		this(DEFAULT_MAX_CONCURRENT_TASKS);
	}

	/**
	 * Cancels waiting and currently executing tasks whose sensor task equals
	 * the passed one. So, it is very important that {@link #equals(Object)}
	 * and {@link #hashCode()} methods are properly implemented in the sensor
	 * task classes.
	 * 
	 * @param task
	 *            the sensor task for which to cancel tasks.
	 * @return <CODE>true</CODE> if at least one outstanding task is
	 *         cancelled or <CODE>false</CODE>.
	 */
	public boolean cancelTaskByRequest(Collector task)
	{
		Logger.info("Cancelling: " + task);
		if (null == task)
			return false;

		boolean cancelledAny = false;

		// cancels any waiting request
		for (Iterator<SensorAsyncTask> it = mWaitingTasks.iterator(); it.hasNext();)
		{
			SensorAsyncTask waitingRequest = it.next();
			// Matching uses the Collector's equals, not the wrapper's identity equality.
			if (!waitingRequest.getSensorTask().equals(task))
				continue;

			waitingRequest.cancel(true);
			it.remove();
			cancelledAny = true;
		}

		// now cancel ongoing requests of same type
		Class<? extends Collector> classInstance = task.getClass();
		// Executing tasks are keyed by the Collector's runtime class (getSensorTaskType), so only
		// that bucket can hold matches.
		if (mCurrentlyExecutingTasks.containsKey(classInstance))
		{
			for (Iterator<SensorAsyncTask> it = mCurrentlyExecutingTasks.get(classInstance).iterator(); it.hasNext();)
			{
				SensorAsyncTask currentRequest = it.next();
				if (!currentRequest.getSensorTask().equals(task))
					continue;

				currentRequest.cancel(true);
				
				// Removing now frees the slot at once; the later onCancelled -> onFinish finds
				// nothing to remove but still schedules waiting tasks.
				it.remove();
				cancelledAny = true;
			}
		}

		return cancelledAny;
	}

	/**
	 * Remove all the waiting requests and ongoing requests
	 * 
	 * @return if at-least one request had been queued.
	 */
	public boolean cancelAllRequests()
	{
		boolean hasRequest = false;

		// remove all waiting request
		if (!mWaitingTasks.isEmpty())
		{
			for (SensorAsyncTask task : mWaitingTasks)
				task.cancel(true);

			hasRequest = true;
			mWaitingTasks.clear();
		}

		// now delete all current request
		if (!mCurrentlyExecutingTasks.isEmpty())
		{
			for (Set<SensorAsyncTask> currentRequests : mCurrentlyExecutingTasks.values())
			{
				if (currentRequests.isEmpty())
					continue;

				for (SensorAsyncTask task : currentRequests)
					task.cancel(true);

				hasRequest = true;
				currentRequests.clear();
			}

			// Late onCancelled callbacks from these tasks find no entry and only trigger
			// scheduling.
			mCurrentlyExecutingTasks.clear();
		}

		return hasRequest;
	}

	/**
	 * Adds the task to the task queue.
	 * 
	 * @param task
	 *            the task to add. This method ignores a null, cancelled,
	 *            running or finished task. Also, if a waiting task of the same
	 *            Type was already added then this method ignores the passed
	 *            task object.
	 */
	public synchronized void addTask(SensorAsyncTask task)
	{
		// An AsyncTask can be executed only once, so only a PENDING, uncancelled task is accepted.
		if (task == null || task.isCancelled() || task.getStatus() == AsyncTask.Status.FINISHED || task.getStatus() == AsyncTask.Status.RUNNING)
		{
			Logger.warn("Ignoring a null, cancelled, running/pending or finished task: " + task);
			return;
		}
		
		// Looks only at waiting tasks: a running task of the same class does not stop a new one
		// from being queued.
		if (taskExists(task))
		{
			Logger.warn("Ignore already added task: " + task);
			return;
		}
		
		// Must be set before any start: onPreExecute calls this callback without a null check.
		task.setTaskCallback(mTaskCallback);
		Logger.verbose("Adding task: " + task);
		mWaitingTasks.add(task);
		executeWaitingTasks();
	}

	/**
	 * Checks whether a task of the same sensor task type is already waiting.
	 */
	private boolean taskExists(SensorAsyncTask task)
	{
		if(null != mWaitingTasks)
		{
			for(SensorAsyncTask waitingTask : mWaitingTasks)
			{
				// Types are Class objects from getClass(), so reference comparison means same
				// class.
				if(waitingTask.getSensorTaskType() == task.getSensorTaskType())
					return true;
			}
		}

		return false;
	}

	/**
	 * Poor man's scheduler.
	 */
	@SuppressLint("NewApi")
	private synchronized void executeWaitingTasks()
	{
		// calculate number of currently running tasks from set of all tasks.
		int currentRunningTask = 0;
		// Recounted from the map each time, so removals done by the cancel methods are reflected.
		for (Set<SensorAsyncTask> tasks : mCurrentlyExecutingTasks.values())
			currentRunningTask += tasks.size();

		// now schedule waiting tasks
		while (mWaitingTasks.size() > 0 && currentRunningTask < mMaxConcurrentRequests)
		{
			SensorAsyncTask sensorTask = mWaitingTasks.remove();
			// A queued task may have been cancelled or started elsewhere since it was added; it is
			// dropped without using a slot.
			if (sensorTask.isCancelled() || sensorTask.getStatus() != AsyncTask.Status.PENDING)
			{
				Logger.warn("Ignoring a cancelled or already started task: " + sensorTask);
				continue;
			}
			
			// executeOnExecutor needs API level 11, hence the lint suppression on this method.
			sensorTask.executeOnExecutor(executorService);
			// executeOnExecutor runs onPreExecute on the calling thread before returning, so
			// onStart has already put the task in the map; this counter keeps the loop in step
			// without recounting.
			currentRunningTask++;
		}
	}

	/**
	 * SensorAsyncTask provides a base class to use for all the sensor collection
	 * tasks
	 * 
	 */
	public static class SensorAsyncTask extends AsyncTask<Void, Void, Void>
	{

		private static final int STATUS_CODE_UNSET = -1;
		/**
		 * With the loop in doInBackground this allows 3 attempts in all: counts 1 and 2 pass "<=
		 * 2", count 3 stops.
		 */
		private static final int DEFAULT_MAX_TASK_RETRY_COUNT = 2;
		private final Collector mSensorTask;
		private Exception mOriginalException;
		private TaskStatusCallback mTaskStatusCallback;
		private TaskCallback mTaskCallback;
		private Artifact mResult;
		private SensorTaskException mException;

		// status code. Default value is {@see STATUS_CODE_UNSET}
		private int mStatusCode;

		/**
		 * Reset in onPreExecute and raised once per attempt in executeTask's finally.
		 */
		private transient volatile int mExecutionCount;

		public SensorAsyncTask(Collector sensorTask, TaskCallback taskCallback)
		{
			mTaskCallback = taskCallback;
			mSensorTask = sensorTask;
			mStatusCode = STATUS_CODE_UNSET;
			mResult = null;
			mException = null;
			mExecutionCount = 0;
		}

		/**
		 * Returns the type of task passed to {@link #SensorAsyncTask(Collector, TaskCallback)}
		 * 
		 * @return The type of task
		 */
		public Type getSensorTaskType()
		{
			// This class keys the executor's running map and its duplicate check.
			return mSensorTask.getClass();
		}

		/**
		 * @return the callback to notify about request status
		 */
		public TaskCallback getUiCallback()
		{
			return mTaskCallback;
		}

		/**
		 * @return the sensor task
		 */
		protected final Collector getSensorTask()
		{
			return mSensorTask;
		}

		/**
		 * Set the callback to notify about task status. This have been kept
		 * package private as only {@link SensorTaskExecutor} should be able to
		 * set the callback.
		 * 
		 * @param callback
		 *            the callback object to set.
		 */
		final void setTaskCallback(TaskStatusCallback callback)
		{
			mTaskStatusCallback = callback;
		}

		/**
		 * Sets the status code
		 * 
		 * @param statusCode
		 *            the status code
		 */
		protected final void setStatusCode(int statusCode)
		{
			mStatusCode = statusCode;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected final void onPreExecute()
		{
			super.onPreExecute();

			// reset the execution count before starting execution.
			mExecutionCount = 0;

			mTaskStatusCallback.onStart(SensorAsyncTask.this);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected final Void doInBackground(Void... params)
		{

			// Example with defaults: attempt 1 fails (count 1, retry), attempt 2 fails (count 2,
			// retry), attempt 3 fails (count 3), shouldRetryOnError is false, loop ends.
			do
			{
				executeTask();

				if (mException == null || !shouldRetryOnError(mException))
					break;

				Logger.debug("Retrying: " + this);

			} while ((mExecutionCount <= getMaxRetryCount()));

			// When shouldErrorForException returns false the task reports success with a null
			// result, because executeTask cleared mResult.
			if (mException != null)
			{
				if (!shouldErrorForException(mException))
					// clear error.
					mException = null;
			}
			else
			{
				try
				{
					// collect runs only after a successful attempt; its exceptions are printed and
					// do not change the reported outcome.
					mSensorTask.collect();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}

			return null;
		}

		/**
		 * Check whether to set error for passed {@link SensorTaskException}.
		 * {@link SensorAsyncTask} provides only success or failure states ;
		 * there is nothing in between. Override this method to change the
		 * failure state to success, i.e. to treat certain
		 * {@link SensorTaskException} as {@link SensorAsyncTask} success.
		 * 
		 * @param errorType
		 *            the error to whether report as a failure..
		 * @return <CODE>true</CODE> if this error is to be treated as a fail or
		 *         <CODE>false</CODE>.
		 */
		protected boolean shouldErrorForException(SensorTaskException errorType)
		{
			return true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected final void onCancelled()
		{
			Logger.verbose("Cancelled task: " + this);
			super.onCancelled();
			mTaskStatusCallback.onFinish(SensorAsyncTask.this);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected final void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// A cancelled task has already reported onFinish through onCancelled; returning here
			// keeps onFinish and the UI callback from running for it.
			if (isCancelled())
				return;

			// onFinish runs first, so the next waiting task is scheduled before onSuccess or
			// onFailure is called.
			mTaskStatusCallback.onFinish(SensorAsyncTask.this);

			// Failures built in executeTask always carry code 1.
			if (mException != null)
				mTaskCallback.onFailure(mException.getCode(), mException.getMessage());
			else
				mTaskCallback.onSuccess(mResult);
		}

		/**
		 * Decide whether the task should be retried or not on failure.
		 * Override this method to avoid retrying on certain errors.
		 * 
		 * @param exception
		 *            the exception object.
		 * @return <CODE>true</CODE> to retry the task else <CODE>false</CODE>
		 */
		protected boolean shouldRetryOnError(SensorTaskException exception)
		{
			// Compared against the count after the attempt, so with the default of 2 retries
			// happen after counts 1 and 2 only.
			return mExecutionCount <= getMaxRetryCount();
		}

		/**
		 * @return the mExecutionCount
		 */
		protected final int getCurrentExecutionCount()
		{
			return mExecutionCount;
		}

		/**
		 * Override to increase or decrease the number of retries
		 * 
		 * @return maximum number of time the request should be re-run upon
		 *         failure.
		 * */
		protected int getMaxRetryCount()
		{
			return DEFAULT_MAX_TASK_RETRY_COUNT;
		}

		/**
		 * Runs the sensor task once, storing either its result or the failure.
		 */
		private void executeTask()
		{
			try
			{
				Logger.verbose("Executing task: " + this);
				String message = null;
				// Cleared per attempt so a retry never reports an earlier attempt's result or
				// error.
				mOriginalException = null;
				mException = null;
				mResult = null;

				try
				{
					mSensorTask.run();
					mResult = mSensorTask.getArtifact();
				}
				catch (Exception e)
				{
					message = e.getMessage();
					mOriginalException = e;
				}

				if (mOriginalException != null)
				{
					Logger.error(mOriginalException);
					// Caught just below, so no exception leaves executeTask; the outcome is read
					// from mException.
					throw new SensorTaskException(1, message, mOriginalException);
				}
			}
			catch (SensorTaskException e)
			{
				mException = e;
				return;
			}
			finally
			{
				// Counts every attempt, failed or not.
				mExecutionCount++;
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public final boolean equals(Object o)
		{
			// Identity equality, final so subclasses cannot change how the executor's HashSets
			// match tasks.
			return super.equals(o);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public final int hashCode()
		{
			return super.hashCode();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append(getClass().getSimpleName());
			builder.append(" [status=");
			builder.append(getStatus());
			builder.append(", cancelled=");
			builder.append(isCancelled());
			builder.append(", sensorTask=");
			builder.append(mSensorTask);
			builder.append(", status_code=");

			// -1 is the unset marker from the constructor.
			if (mStatusCode == STATUS_CODE_UNSET)
				builder.append("UNSET");
			else
				builder.append(mStatusCode);

			if (mResult != null)
			{
				builder.append(", response=");
				builder.append(mResult);
			}

			if (mException != null)
			{
				builder.append(", exception=");
				builder.append(mException);
			}

			return builder.append("]").toString();
		}

		/**
		 * Specifies the reason why a task failed, together with an error code.
		 * 
		 */
		public static final class SensorTaskException extends Exception
		{
			private static final long serialVersionUID = 1731117265492975014L;

			private int code;

			public SensorTaskException(int errorCode, String message, Throwable cause)
			{
				super(message, cause);
				this.code = errorCode;
			}

			public SensorTaskException(int errorCode, String reason)
			{
				super(reason);
				this.code = errorCode;
			}

			/**
			 * @return the code
			 */
			public int getCode()
			{
				return code;
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see java.lang.Throwable#toString()
			 */
			@Override
			public String toString()
			{
				return getClass().getSimpleName() + " [code=" + code + ": " + super.toString() + "]";
			}
		}
	}

	/**
	 * Callback to monitor request status, request are either failing or
	 * are successful
	 * 
	 * 
	 */
	public interface TaskCallback
	{

		/**
		 * Called if request succeed
		 * @param result 
		 */
		void onSuccess(Artifact result);

		/**
		 * Called if request failed
		 * 
		 * @param errorCode
		 *            the error code that might have caused failure
		 * @param reason
		 *            the reason behind failure
		 */
		void onFailure(int errorCode, String reason);
	}

	/**
	 * Internal callback to notify start and stop of a task
	 * 
	 * 
	 */
	static interface TaskStatusCallback
	{

		void onStart(SensorAsyncTask task);

		void onFinish(SensorAsyncTask task);
	}

}
