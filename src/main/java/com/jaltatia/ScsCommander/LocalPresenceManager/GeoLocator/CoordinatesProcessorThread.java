package com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A single worker that runs posted tasks in order, one at a time.
 */
public class CoordinatesProcessorThread
	extends Thread
{
	private LinkedBlockingQueue<CoordinatesProcessingTask>	tasks			= new LinkedBlockingQueue<CoordinatesProcessingTask>();
	private boolean															mbDone			= false;

	/**
	 * Ctor
	 */
	public CoordinatesProcessorThread()
	{
		super( "CoordinatesProcessorThread" );

		mbDone = false;
	}

	/**
	 * Posts a new task to be processed on this thread
	 * 
	 * @param newTask
	 *            The new task to add
	 * @return SCS_OK on SUCCESS; SCS_INTERNAL_ERROR otherwise
	 */
	public synchronized ScsResult postNewTask(CoordinatesProcessingTask newTask)
	{
		// The queue is unbounded, so put does not wait for space.
		try
		{
			tasks.put( newTask );
			return ScsResult.SCS_OK;
		}
		catch ( InterruptedException e )
		{
			e.printStackTrace();
		}

		return ScsResult.SCS_INTERNAL_ERROR;
	}

	@Override
	public void run()
	{
		while ( mbDone == false )
		{
			CoordinatesProcessingTask task = null;

			try
			{
				task = tasks.take();

				// Tasks taken after terminate are dropped, including any still queued.
				if ( mbDone )
				{
					task = null;
				}

				if ( task != null )
				{
					task.execute();
				}
			}
			catch ( InterruptedException e )
			{
				// An interrupt alone does not stop the loop; only mbDone does.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Terminate this thread
	 */
	public void terminate()
	{
		mbDone = true;
		// The all-null task wakes a blocked take(); execute ignores it.
		postNewTask( new CoordinatesProcessingTask( null, null, null, null ) );
		interrupt();
	}
}
