/*
 * Runs loads on background threads: loadIndexAsync and loadAsync each start a new thread per call,
 * which runs loadIndex or loadItem. An exception there becomes an onError code on the listener, -2
 * for index loads and -1 for item loads. The listener is read only when a failure happens, and
 * with none set the failure is dropped. Threads from separate calls run in no fixed order.
 */
package unnamed;

import java.io.IOException;

/**
 * Superclass of loaders whose work can be run on background threads;
 * failures are reported to the listener.
 * 
 */
public abstract class AsyncLoader
{
	public SmsConnection listener = null;
	
	public abstract void load() throws IOException;
	
	public abstract void loadIndex(final int index) throws IOException;
	
	public abstract void loadItem(Message2 message) throws IOException;
	
	public final void loadIndexAsync(final int index)
	{
		final Thread insertThread = new Thread()
		{
			private final int itemIndex = index;
			
			public final void run()
			{
				try
				{
					loadIndex(itemIndex);
				}
				catch (Exception x)
				{
					if (listener != null)
						listener.onError((byte) -2);
				}
			}
		};
		insertThread.start();
	}
	
	public final void loadAsync(final Message2 message)
	{
		final Thread syncThread = new Thread()
		{
			
			private final Message2 request = message;
			
			public final void run()
			{
				try
				{
					loadItem(request);
				}
				catch (Exception x)
				{
					if (listener != null)
						listener
								.onError((byte) -1);
				}
			}
		};
		syncThread.start();
	}
	
	public final void setListener(final SmsConnection listener)
	{
		this.listener = listener;
	}
}
